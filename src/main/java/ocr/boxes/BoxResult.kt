/*
 * Turns a JSON string whose "result" array holds box objects into a BoxResult that keeps the raw
 * text alongside the parsed BoxItem list. Parsing is all-or-nothing: one bad item aborts the whole
 * parse.
 */
package ocr.boxes

import android.graphics.RectF

import org.json.JSONObject

class BoxResult(val jsonStr: String, var groupRects: List<BoxItem>) {

    /**
     * Returns the original JSON text unchanged, not a rendering of groupRects.
     */
    override fun toString(): String {
        return this.jsonStr
    }

    companion object {
        /**
         * Returns null instead of throwing when the text is not valid JSON, or when any item lacks
         * labelId, rect, area, filterIf, subBoxIds, score, height or width or holds the wrong
         * type.
         */
        fun parse(jsonString: String): BoxResult? {
            return try {
                val root = JSONObject(jsonString)
                val resultArray = root.getJSONArray("result")
                val rects = ArrayList<BoxItem>(resultArray.length())

                for (i in 0 until resultArray.length()) {
                    val item = resultArray.getJSONObject(i)

                    val labelId = item.getInt("labelId")

                    // 解析 rect: [left, top, right, bottom]
                    val rectArray = item.getJSONArray("rect")
                    // Coordinates are read as doubles and narrowed to float; a rect array with
                    // fewer than four entries throws, so parse returns null.
                    val rect = RectF(
                        rectArray.getDouble(0).toFloat(),
                        rectArray.getDouble(1).toFloat(),
                        rectArray.getDouble(2).toFloat(),
                        rectArray.getDouble(3).toFloat()
                    )

                    val area = item.getDouble("area")

                    val filterIf = item.getBoolean("filterIf")

                    val subBoxIdsArray = item.getJSONArray("subBoxIds")
                    val subBoxIds = ArrayList<Int>(subBoxIdsArray.length())
                    for (j in 0 until subBoxIdsArray.length()) {
                        subBoxIds.add(subBoxIdsArray.getInt(j))
                    }

                    val score = item.getDouble("score")

                    val height = item.getDouble("height")
                    val width = item.getDouble("width")

                    rects.add(BoxItem(labelId, rect, area, filterIf, subBoxIds, score, height, width))
                }

                return BoxResult(jsonString, rects)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}

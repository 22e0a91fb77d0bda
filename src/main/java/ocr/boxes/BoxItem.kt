package ocr.boxes

import android.graphics.RectF

/**
 * Plain value holder for one parsed box; no field is checked for range or consistency here.
 */
data class BoxItem(
    val labelId: Int,           // 类别索引
    val rect: RectF,      // 框区域
    val area: Double,           // 框选区域面积
    val filterIf: Boolean,      // 该框是否可被过滤
    val subBoxIds: List<Int>,   // 子框索引
    val score: Double,          // 置信度得分
    val height: Double,         // 框高度
    val width: Double           // 框宽度
)

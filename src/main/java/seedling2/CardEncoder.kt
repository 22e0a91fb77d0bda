/*
 * Defines how a card and its JSON data are encoded into bytes under the given card options.
 */
package seedling2

import com.oplus.pantanal.seedling.bean.SeedlingCard
import com.oplus.pantanal.seedling.update.SeedlingCardOptions
import org.json.JSONException
import org.json.JSONObject

interface CardEncoder {
    @Throws(JSONException::class)
    fun encodeCard(card: SeedlingCard, data: JSONObject, options: SeedlingCardOptions): ByteArray
}

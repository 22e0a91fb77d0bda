package app.prisavan.rule

import com.coloros.commons.LogUtil
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Accepts the page-rule list either as a JSON array or as a string that holds that array, and
 * writes it as the array, so that a stored rule keeps its page rules.
 */
class WebViewPageRuleListDeserializer : JsonDeserializer<List<WebViewPageRule>>, JsonSerializer<List<WebViewPageRule>> {

    override fun serialize(src: List<WebViewPageRule>, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        context.serialize(src)

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): List<WebViewPageRule> {
        return try {
            // the rule list may arrive as a JSON string that has to be parsed again
            val innerJson = if (json.isJsonPrimitive && json.asJsonPrimitive.isString) {
                JsonParser.parseString(json.asString)
            } else {
                json
            }
            context.deserialize<List<WebViewPageRule>>(innerJson, object : TypeToken<List<WebViewPageRule>>() {}.type)!!
        } catch (e: JsonParseException) {
            LogUtil.logErrorDetail(TAG, "deserialize JSON parse error: ${e.message}")
            emptyList()
        } catch (e: IllegalStateException) {
            LogUtil.logErrorDetail(TAG, "deserialize illegal state error: ${e.message}")
            emptyList()
        }
    }

    companion object {
        private const val TAG = "WebViewPageRuleListDeserializer"
    }
}

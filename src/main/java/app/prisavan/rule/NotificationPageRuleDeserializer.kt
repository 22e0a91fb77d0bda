/*
 * Gson adapter for the pageRule field that accepts the rule either as a nested JSON object or as a
 * JSON-encoded string, and returns null instead of throwing on parse failures.
 */
package app.prisavan.rule

import com.coloros.commons.LogUtil
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class NotificationPageRuleDeserializer : JsonDeserializer<NotificationPageRule?> {
    companion object {
        private const val TAG = "NotificationPageRuleListDeserializer"
    }

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): NotificationPageRule? {
        var rule: NotificationPageRule? = null
        try {
            // 规则以字符串形式下发时，先把字符串解析为JSON
            rule = if (json.isJsonPrimitive && json.asJsonPrimitive.isString) {
                context.deserialize(JsonParser.parseString(json.asString), PageRuleTypeToken().type)
            } else {
                context.deserialize(json, PageRuleTypeToken().type)
            }
        } catch (e: JsonParseException) {
            LogUtil.logErrorDetail(TAG, "deserialize JSON parse error: ${e.message}")
        } catch (e: IllegalStateException) {
            LogUtil.logErrorDetail(TAG, "deserialize illegal state error: ${e.message}")
        }
        return rule
    }

    /**
     * Supplies the NotificationPageRule type for both delegated calls.
     */
    class PageRuleTypeToken : TypeToken<NotificationPageRule>()
}

/*
 * Reads a page-rule list that may arrive either as a JSON array or as a string containing JSON
 * text. A string is parsed into a tree first, then Gson's context deserializes it with the
 * List<PageRule> type token.
 */
package app.prisavan.rule

import com.coloros.commons.LogUtil
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.lang.reflect.Type

class PageRuleListDeserializer : JsonDeserializer<List<PageRule>> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): List<PageRule> {
        return try {
            // 判断当前JsonElement是否是String类型，并且解析成Json字符串
            val jsonElement = when {
                json.isJsonPrimitive
                        && json.asJsonPrimitive.isString -> JsonParser.parseString(json.asString)
                // 如果不是String类型则直接使用原始值反序列化
                else -> json
            }
            context.deserialize<List<PageRule>>(
                jsonElement,
                PageRuleListTypeToken().type
            )!!
        } catch (e: Exception) {
            // Any failure yields an empty list, so a bad pageRule value does not abort parsing the
            // enclosing object. This includes malformed inner JSON and a null result tripping the
            // !! above; the failure is logged first.
            LogUtil.logErrorDetail("PageRuleListDeserializer", "deserialize error, ${e.message}")
            emptyList()
        }
    }

    companion object
}

// Stand-in for the scene-rule server (GET wisdom/getRuleManage): answers every scene rule it
// holds (RuleServerData.SCENE_RULES) as {code, msg, data: [rule]}, each rule's ext as JSON text.
package ruleserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

class SceneRuleServer : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        val rules = JsonParser.parseString(RuleServerData.SCENE_RULES).asJsonArray.map { rule ->
            (rule as JsonObject).deepCopy().apply {
                val ext = get("ext")
                if (ext != null && !ext.isJsonPrimitive) addProperty("ext", ext.toString())
            }
        }
        RuleServer.answer(exchange, 200, rules)
    }

    companion object {
        const val PATH = "wisdom/getRuleManage"
    }
}

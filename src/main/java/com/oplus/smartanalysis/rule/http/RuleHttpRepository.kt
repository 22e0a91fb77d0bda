/*
 * Builds the JSON request for one package's rule lookup and sends it through the shared Retrofit
 * service, suspending until the reply arrives. The body is a plain JSON object of the three
 * arguments; RuleEncryptInterceptor encrypts it on the way out because the endpoint is a POST.
 */
package com.oplus.smartanalysis.rule.http

import com.oplus.smartanalysis.rule.db.Rule
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class RuleHttpRepository {
    suspend fun getRule(
        packageName: String,
        configVersion: String,
        timeStamp: String
    ): RuleHttpResponse<Rule> {
        val jsonObject: JSONObject = JSONObject()
        jsonObject.put("packageName", packageName)
        jsonObject.put("configVersion", configVersion)
        // Sent under the lowercase key timestamp.
        jsonObject.put("timestamp", timeStamp)
        // 将 RequestBody参数放在请求体中
        val formBody: RequestBody = jsonObject.toString().toRequestBody(
            "application/json".toMediaType()
        )
        return RuleService.service.getRule(formBody)
    }
}

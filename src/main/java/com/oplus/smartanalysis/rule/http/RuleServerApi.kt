/*
 * Declares the single POST endpoint for rule lookup; the caller supplies the raw JSON body and
 * Gson maps the decrypted reply into RuleHttpResponse<Rule>.
 */
package com.oplus.smartanalysis.rule.http

import com.oplus.smartanalysis.rule.db.Rule
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface RuleServerApi {
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("pageRuleResolve/getPageRuleByPackageNameAndConfigVersion")
    suspend fun getRule(@Body formBody: RequestBody) : RuleHttpResponse<Rule>
}

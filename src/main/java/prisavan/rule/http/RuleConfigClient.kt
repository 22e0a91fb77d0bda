package prisavan.rule.http

import com.coloros.commons.repository.net.RetrofitUtil
import com.oplus.gleanerservice.prisavan.framework.ability.extract.rule.http.EncryptInterceptor
import com.oplus.gleanerservice.prisavan.framework.ability.extract.rule.http.RuleConfigHttpResponse
import com.oplus.gleanerservice.prisavan.framework.ability.extract.rule.http.RuleConfigPostParam
import config.RuleNetworkProvider
import json.RuleConfigData
import okhttp3.OkHttpClient
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The extraction-rule server: requests sealed by [EncryptInterceptor] with the rule server's
 * public key (the manifest meta-data RULE_HOST_KEY, as for the observe configs), on the app's
 * Retrofit (the server base URL) with its own client.
 */
object RuleConfigClient {

    fun getPublicKey(): String = RuleNetworkProvider.getPublicKey()

    val api: RuleConfigApi by lazy {
        RetrofitUtil.getRetrofit().newBuilder()
            .client(OkHttpClient.Builder().addInterceptor(EncryptInterceptor()).build())
            .build()
            .create(RuleConfigApi::class.java)
    }

    interface RuleConfigApi {
        @POST("rule/getRule")
        suspend fun getRule(@Body param: RuleConfigPostParam): RuleConfigHttpResponse<RuleConfigData>
    }
}

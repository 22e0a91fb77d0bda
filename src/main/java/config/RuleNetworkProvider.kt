package config

import android.content.pm.PackageManager
import com.coloros.commons.BaseApplication
import com.coloros.commons.repository.net.ServerConfig
import com.google.gson.JsonObject
import com.oplus.gleanerservice.prisavan.framework.ability.extract.rule.http.RuleConfigPostParam
import com.oplus.ixvitor.utils.network.h5parse.EncryptInterceptor
import com.oplus.ixvitor.utils.network.h5parse.RuleConfigHttpResponse
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The rule server that serves the observe scene configs: requests sealed by [EncryptInterceptor]
 * with the public key of the manifest meta-data RULE_HOST_KEY, at the server base URL of
 * [ServerConfig]; the scene goes as the request's bizName.
 */
object RuleNetworkProvider {

    /** The rule server's Tink public keyset, base64. */
    fun getPublicKey(): String {
        val context = BaseApplication.getAppContext()
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.getString("RULE_HOST_KEY").orEmpty()
    }

    val api: RuleApi by lazy {
        Retrofit.Builder()
            .baseUrl(ServerConfig.baseUrl)
            .client(OkHttpClient.Builder().addInterceptor(EncryptInterceptor()).build())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(RuleApi::class.java)
    }

    interface RuleApi {
        @POST("rule/getRule")
        suspend fun fetchActivityRule(@Body param: RuleConfigPostParam): RuleConfigHttpResponse<JsonObject?>
    }
}

package com.coloros.commons.repository.net

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

@RunWith(RobolectricTestRunner::class)
class NetTest {
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    @Test
    fun theBaseUrlIsTheManifestSetting() {
        assertEquals("http://localhost:8788/", ServerConfig.baseUrl)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putString("DEFAULT_OVERSEAS_PORTAL", "")
        assertEquals("https://api.example", ServerConfig.baseUrl)
    }

    @Test
    fun callbacksSucceedOnlyOnAPositiveCodeWithData() {
        val results = mutableListOf<String>()
        val callback = object : ResponseCallback<String>() {
            override fun onSuccess(data: String) {
                results += "ok $data"
            }

            override fun onError(code: Int, msg: String?) {
                results += "error $code $msg"
            }
        }
        callback.onResponse(dummyCall, Response.success(ResponseBean(200, "ok", "rules")))
        callback.onResponse(dummyCall, Response.success(ResponseBean<String>(200, "ok", null)))
        callback.onResponse(dummyCall, Response.success(ResponseBean<String>(0, "refused", null)))
        callback.onResponse(dummyCall, Response.error(503, "".toResponseBody(null)))
        callback.onFailure(dummyCall, RuntimeException("offline"))
        assertEquals(
            listOf("ok rules", "error 200 body.data is null", "error 0 refused", "error 503 Response.error()", "error -100 offline"),
            results
        )
    }

    @Test
    fun theEncryptingClientSealsPostsAndOpensSealedReplies() {
        val interceptor = ColorOKHttpClient.EncryptInterceptor()
        // The server seals its reply with the key that the request carried.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("""{"code":200,"msg":"ok","data":""" +
                (if (request.method == "POST") interceptor.encryptRequest("""{"rules":[1,2]}""") else """[{"scene":"a"}]""") + "}")
        }
        val client = OkHttpClient.Builder().addInterceptor(interceptor).build()

        val post = Request.Builder().url(server.url("/rule"))
            .post("""{"page":"p"}""".toRequestBody("application/json".toMediaType())).build()
        val opened = JSONObject(client.newCall(post).execute().body!!.string())
        assertEquals("[1,2]", opened.getJSONObject("data").getJSONArray("rules").toString())
        val sent = JSONObject(server.takeRequest().body.readUtf8())
        assertTrue(sent.has("encryptKey") && !sent.getString("encryptData").contains("page"))

        // A reply that is not sealed passes as it came.
        val plain = client.newCall(Request.Builder().url(server.url("/scene")).build()).execute().body!!.string()
        assertEquals("""[{"scene":"a"}]""", JSONObject(plain).getJSONArray("data").toString())

        // Each sealed request has a key of its own, as the IV comes from the key: the same body seals otherwise.
        assertEquals("[1,2]", JSONObject(client.newCall(post).execute().body!!.string()).getJSONObject("data").getJSONArray("rules").toString())
        server.takeRequest()
        assertNotEquals(sent.getString("encryptData"), JSONObject(server.takeRequest().body.readUtf8()).getString("encryptData"))

        // A sealed list of objects opens as that list.
        val list = interceptor.decryptResponse("""{"code":200,"data":${interceptor.encryptRequest("""[{"scene":"a"}]""")}}""")
        assertEquals("""[{"scene":"a"}]""", JSONObject(list).getJSONArray("data").toString())
    }

    @Test
    fun thePlainClientStampsTheAppVersion() {
        server.enqueue(MockResponse().setBody("{}"))
        ColorOKHttpClient.getPlainClient().newCall(Request.Builder().url(server.url("/")).build()).execute().close()
        assertEquals("null:35", server.takeRequest().getHeader("appVersion"))
    }

    private interface Api {
        @GET("unused")
        fun get(): Call<ResponseBean<String>>
    }

    private val dummyCall by lazy { Retrofit.Builder().baseUrl(server.url("/")).addConverterFactory(GsonConverterFactory.create()).build().create(Api::class.java).get() }
}

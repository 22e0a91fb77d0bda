/*
 * Builds POST requests with caller-supplied headers and sends them asynchronously through one
 * OkHttp client per HttpSender instance. The client is created on the first getClient or send call
 * and then reused.
 */
package net.selvarel

import java.util.concurrent.TimeUnit
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class HttpSender {

    /**
     * Timeouts: 10 s to connect, 50 s per write, 60 s per read.
     */
    private val httpClient: Lazy<OkHttpClient> = lazy {
        OkHttpClient().newBuilder()
            .readTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(50, TimeUnit.SECONDS)
            .build() }

    fun getClient(): OkHttpClient = httpClient.value

    fun buildRequest(reqUrl: String, headers: Map<String, String>, body: RequestBody): Request {
        val builder = Request.Builder()
        for (entry in headers) {
            // addHeader appends rather than replaces, but a Map already supplies at most one value
            // per name.
            builder.addHeader(entry.key, entry.value)
        }
        return builder.url(reqUrl).post(body).build()
    }

    fun send(request: Request, callBack: Callback) {
        // enqueue returns at once; OkHttp invokes the Callback later on its own worker thread.
        getClient().newCall(request).enqueue(callBack)
    }

    companion object

}

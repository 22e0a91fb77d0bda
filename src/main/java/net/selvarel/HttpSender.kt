package net.selvarel

import java.util.concurrent.TimeUnit
import rj.b0_2
import rj.c0_2
import rj.f_2
import rj.z_2

class HttpSender {

    /**
     * Built once on the first getClient call, then shared by every send. Timeouts are 60, 10 and
     * 50 seconds.
     */
    private val httpClient: Lazy<z_2> = lazy {
        z_2().C()
            .M(60, TimeUnit.SECONDS)
            .d(10, TimeUnit.SECONDS)
            .N(50, TimeUnit.SECONDS)
            .b() }

    fun getClient(): z_2 = httpClient.value

    fun buildRequest(reqUrl: String, headers: Map<String, String>, body: c0_2): b0_2 {
        val builder = b0_2.a_2()
        for (entry in headers) {
            builder.a(entry.key, entry.value)
        }
        return builder.i(reqUrl).f(body).b()
    }

    fun send(request: b0_2, callBack: f_2) {
        getClient().b(request).k(callBack)
    }

    companion object

}

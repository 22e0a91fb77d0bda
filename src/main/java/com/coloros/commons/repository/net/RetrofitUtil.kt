package com.coloros.commons.repository.net

import com.coloros.commons.NamedThreadFactory

import ok.u_2

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class RetrofitUtil {

    companion object {

        /**
         * 缓存线程池
         */
        private val cachePool: ExecutorService by lazy {
            Executors.newCachedThreadPool(NamedThreadFactory("RetrofitUtil"))
        }

        private val instance: u_2 by lazy {
            u_2
            .b_2()
            .b(ServerConfig.getBaseUrl())
            .g(ColorOKHttpClient.getEncryptClient())
            .a(pk.a_2.f())
            .f(cachePool)
            .d()
        }
        val mSimpleinstance: u_2 by lazy {
            u_2
            .b_2()
            .b(ServerConfig.getBaseUrl())
            .g(ColorOKHttpClient.getPlainClient())
            .a(pk.a_2.f())
            .f(cachePool)
            .d()
        }
    }
}

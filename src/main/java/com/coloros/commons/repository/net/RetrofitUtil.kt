/*
 * Lazily builds two Retrofit instances against ServerConfig.baseUrl, both parsing with Gson and
 * delivering callbacks on one shared cached thread pool rather than the main thread. getRetrofit
 * returns the one backed by the encrypting client and mSimpleinstance the one backed by the plain
 * client; each is created on first access and reused after that.
 */
package com.coloros.commons.repository.net

import com.coloros.commons.NamedThreadFactory

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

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

        /**
         * Holds a single OkHttpClient, so all calls through it share one EncryptInterceptor and
         * therefore one aesKey.
         */
        private val instance: Retrofit by lazy {
            Retrofit
            .Builder()
            .baseUrl(ServerConfig.baseUrl)
            .client(ColorOKHttpClient.getEncryptClient())
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor(cachePool)
            .build()
        }
        /** The client with the encrypting interceptor. */
        fun getRetrofit(): Retrofit = instance

        val mSimpleinstance: Retrofit by lazy {
            Retrofit
            .Builder()
            .baseUrl(ServerConfig.baseUrl)
            .client(ColorOKHttpClient.getPlainClient())
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor(cachePool)
            .build()
        }
    }
}

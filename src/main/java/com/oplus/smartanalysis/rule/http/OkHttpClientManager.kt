/*
 * Holds the rule server's base address and hybrid public key, both read from AppFeatureUtil. It
 * also builds the OkHttp client whose requests all pass through RuleEncryptInterceptor.
 */
package com.oplus.smartanalysis.rule.http

import com.oplus.smartanalysis.util.AppFeatureUtil
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

object OkHttpClientManager {
    /**
     * 服务端地址
     */
    val URL = AppFeatureUtil.RULE_HOST

    /**
     * 规则下发秘钥
     */
    val PUBLIC_KEY = AppFeatureUtil.RULE_KEY


    fun buildClient(): OkHttpClient {
        val logger = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY)
        val builder = OkHttpClient.Builder()
        builder.addInterceptor(RuleEncryptInterceptor())
        builder.retryOnConnectionFailure(true)
        return builder.build()
    }


    /**
     * Built once, on first access, under a lock, so every caller shares one client and with it one
     * interceptor and its AES key.
     */
    val mClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        buildClient()
    }
}

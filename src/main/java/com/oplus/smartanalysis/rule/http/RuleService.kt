/*
 * Creates the Retrofit implementation of RuleServerApi on the shared encrypting client and base
 * URL, with Gson conversion. The service is built once, lazily, under a lock.
 */
package com.oplus.smartanalysis.rule.http

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RuleService {

    fun build(): RuleServerApi {
        return Retrofit.Builder()
            .baseUrl(OkHttpClientManager.URL)
            .client(OkHttpClientManager.mClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(RuleServerApi::class.java)
    }


    val service by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        build()
    }
}

/*
 * Turns a Retrofit callback on a ResponseBean into two outcomes: onSuccess with the unwrapped
 * data, or onError with a code and a message.
 */
package com.coloros.commons.repository.net

import com.coloros.commons.LogUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class ResponseCallback<T> : Callback<ResponseBean<T>> {

    companion object {}

    override fun onFailure(call: Call<ResponseBean<T>>, e: Throwable) {
        LogUtil.logErrorThrowable("ColorCallBack", "network error", e)
        onError(-100, e.message)
    }

    /**
     * onSuccess runs only for an HTTP success whose body has a code above 0 and non-null data; a
     * code of 0 or below passes on the body msg, an HTTP failure passes on the status, and
     * transport errors in onFailure use -100.
     */
    override fun onResponse(call: Call<ResponseBean<T>>, response: Response<ResponseBean<T>>) {
        if (response.isSuccessful && response.body() != null) {
            val body = response.body()
            if (body?.code ?: -100 > 0) {
                body?.data?.let {
                    onSuccess(it)
                } ?: onError(body?.code ?: -100, "body.data is null")
            } else {
                onError(body?.code ?: -100, body?.msg ?: "body.msg is null")
            }
        } else {
            onError(response.code(), response.message())
        }
    }

    abstract fun onSuccess(data: T)

    abstract fun onError(code: Int, msg: String?)
}

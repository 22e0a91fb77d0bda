package com.coloros.commons.repository.net

import com.coloros.commons.LogUtil

import ok.b_2
import ok.d_2
import ok.t_2

abstract class ResponseCallback<T> : d_2<ResponseBean<T>> {

    companion object

    override fun a(call: b_2<ResponseBean<T>>, e: Throwable) {
        LogUtil.logErrorThrowable("ColorCallBack", "network error", e)
        onError(-100, e.message)
    }

    override fun b(call: b_2<ResponseBean<T>>, response: t_2<ResponseBean<T>>) {
        if (response.d() && response.a() != null) {
            val body = response.a()
            if (body?.code ?: -100 > 0) {
                body?.data?.let {
                    onSuccess(it)
                } ?: onError(body?.code ?: -100, "body.data is null")
            } else {
                onError(body?.code ?: -100, body?.msg ?: "body.msg is null")
            }
        } else {
            onError(response.b(), response.e())
        }
    }

    abstract fun onSuccess(data: T)

    abstract fun onError(code: Int, msg: String?)
}

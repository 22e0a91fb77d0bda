/*
 * Lets subclasses rewrite an OkHttp request before it proceeds and the response after it returns,
 * with the default response hook passing the response through unchanged.
 */
package net.landevex

import com.coloros.commons.LogUtil
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Name: BaseInterceptor
 *
 */
abstract class BaseInterceptor : Interceptor {
    /**
     * 拦截oldRequest并返回新的request
     */
    abstract fun interceptRequest(oldRequest: Request): Request

    /**
     * 拦截oldResponse并返回新的response
     */
    open fun interceptResponse(oldResponse: Response): Response {
        return oldResponse
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        // If the rewrite throws, the error is logged and the original request goes on; exceptions
        // from proceed itself are not caught here.
        try {
            request = interceptRequest(request)
        } catch (e: Throwable) {
            LogUtil.e(TAG, "intercept, interceptRequest ${e.message}")
        }
        var response = chain.proceed(request)
        try {
            response = interceptResponse(response)
        } catch (e: Throwable) {
            LogUtil.e(TAG, "intercept, interceptResponse ${e.message}")
        }
        return response
    }

    companion object {
        private const val TAG = "BaseInterceptor"
    }
}

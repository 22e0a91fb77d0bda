/*
 * Adds an appVersion header to each outgoing request and logs both hooks, while the response
 * passes through unchanged.
 */
package net.landevex

import android.os.Build
import com.coloros.commons.LogUtil
import okhttp3.Request
import okhttp3.Response

/**
 * Name: HeaderInterceptor
 *
 */
class HeaderInterceptor : BaseInterceptor() {
    override fun interceptRequest(oldRequest: Request): Request {
        LogUtil.d(TAG, "interceptRequest")
        // header replaces any existing appVersion value instead of adding a second one.
        val newRequest: Request = oldRequest.newBuilder()
            .header("appVersion", buildVersionValue())
            .build()
        LogUtil.d(TAG, "interceptRequest, result=newRequest")
        return newRequest
    }

    override fun interceptResponse(oldResponse: Response): Response {
        LogUtil.d(TAG, "interceptResponse")
        return super.interceptResponse(oldResponse)
    }

    private fun buildVersionValue(): String {
        // The value is the literal prefix null, a colon and the SDK level, for example null:33.
        return "null:${Build.VERSION.SDK_INT}"
    }

    companion object {
        private const val TAG = "HeaderInterceptor"
    }
}

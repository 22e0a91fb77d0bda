/*
 * Wraps a rule config HTTP reply: a code compared against the constants below, an optional message
 * and a typed payload.
 */
package com.oplus.ixvitor.utils.network.h5parse

import androidx.annotation.Keep

@Keep
data class RuleConfigHttpResponse<T>(
    val code: Int,
    val msg: String? = "",
    val data: T
) {
    companion object {
        const val CODE_SUCCESS = 200
        const val CODE_RULE_NO_UPDATE = -1300
        const val CODE_NO_RULE = -1401
        const val CODE_ERROR = -1
    }
}

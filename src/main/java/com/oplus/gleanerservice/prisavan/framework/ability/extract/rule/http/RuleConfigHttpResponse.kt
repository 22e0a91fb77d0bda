/*
 * Generic wrapper for rule server replies, holding a status code, an optional message and the
 * payload; error() builds a CODE_ERROR reply with null data.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.extract.rule.http

import androidx.annotation.Keep

/**
 * 规则请求结果封装
 */
@Keep
data class RuleConfigHttpResponse<T>(val code: Int, val msg: String? = "", val data: T?) {
    companion object {
        const val CODE_SUCCESS = 200
        const val CODE_RULE_NO_UPDATE = -1300
        const val CODE_NO_RULE = -1401
        const val CODE_ERROR = -1

        fun <T> error(): RuleConfigHttpResponse<T> {
            return RuleConfigHttpResponse(CODE_ERROR, "http error", null)
        }
    }
}

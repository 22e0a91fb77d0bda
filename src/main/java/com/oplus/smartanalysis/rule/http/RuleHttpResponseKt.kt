/*
 * Unwraps a flow of server envelopes into their payloads. Any code other than 200 throws
 * ServerInternalException to the collector.
 */
@file:JvmName("RuleHttpResponseKt")

package com.oplus.smartanalysis.rule.http

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun <T> Flow<RuleHttpResponse<T>>.parseRuleHttpResponse(): Flow<T?> {
    return map { result ->
        result.run {
            if (code != 200) {
                throw ServerInternalException("Server error: response.code[$code] --- $msg")
            }
            data
        }
    }
}

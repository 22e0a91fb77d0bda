/*
 * Envelope of a rule server reply, holding a status code, an optional message and a payload.
 */
package com.oplus.smartanalysis.rule.http

data class RuleHttpResponse<T>(val code: Int, val msg: String? = "", val data: T)

package com.coloros.commons.repository.net

/** The servers' reply: a code above 0 means success, with the payload in [data]. */
data class ResponseBean<T>(
    var code: Int = 0,
    var msg: String? = null,
    var data: T? = null
)

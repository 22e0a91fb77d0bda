/*
 * Declares only a nested Level enum of four logging verbosities, ordered from NONE up to BODY.
 */
package com.coloros.commons.repository.net.interceptor

class LoggerInterceptor {
    enum class Level {
        /**
         * 不输出log
         */
        NONE,
        /**
         * 输出请求方法和URL以及响应码
         */
        BASIC,
        /**
         * 输出所有请求和响应头部
         */
        HEADERS,
        /**
         * 输出所有请求和响应的头部以及主体
         */
        BODY
    }
}

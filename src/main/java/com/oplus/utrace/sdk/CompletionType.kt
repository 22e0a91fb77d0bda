package com.oplus.utrace.sdk

/**
 * Span 的结束方式
 */
enum class CompletionType { GOAHEAD, COMPLETE, RETURN }

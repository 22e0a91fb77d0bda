package com.oplus.utrace.sdk

import com.oplus.utrace.lib.NodeID
import com.oplus.utrace.lib.SpanType

/**
 * Trace 上下文（v2）：另带 Span 类型、有效标记与标签
 */
class UTraceContextV2 @JvmOverloads constructor(
    traceID: String,
    current: NodeID,
    parent: NodeID?,
    val spanType: Int = SpanType.CodeSpans.value,
    val valid: Int = Valid.VALID.value,
    val tag: String? = null
) : UTraceContext(traceID, current, parent) {

    enum class Valid(val value: Int) { INVALID(0), VALID(1) }

    companion object {
        /** v1 上下文按有效的代码 Span 处理 */
        @JvmStatic
        fun fromLegacyObj(ctx: UTraceContext) = UTraceContextV2(ctx.traceID, ctx.current, ctx.parent)
    }
}

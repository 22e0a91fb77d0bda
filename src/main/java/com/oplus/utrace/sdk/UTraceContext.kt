package com.oplus.utrace.sdk

import com.oplus.utrace.lib.NodeID

/**
 * Trace 上下文（v1）：一条 Trace 的 ID、当前节点与父节点
 */
open class UTraceContext(
    val traceID: String,
    val current: NodeID,
    val parent: NodeID?
) {
    override fun toString() = "${javaClass.simpleName}(traceID=$traceID, parent=$parent, current=$current)"
}

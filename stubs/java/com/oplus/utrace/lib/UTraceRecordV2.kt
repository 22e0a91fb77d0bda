// Stand-in for the trace library's record (com.oplus.utrace.lib.UTraceRecordV2), written from the
// SDK's calls: one event of a span (start, end, error, tags, flag) as it is written to the SDK's
// window database.
package com.oplus.utrace.lib

data class UTraceRecordV2(
    val traceID: String,
    val current: NodeID,
    val parent: NodeID?,
    val spanName: String,
    val startTime: Long,
    val endTime: Long,
    val status: Int,
    val info: String,
    val hasError: Int,
    val statusCode: Int,
    val recordType: Int,
    val spanType: Int,
    val tags: Map<String, String>
) {
    enum class Status(val value: Int) { START(0), END_COMPLETE(1), END_RETURN(2), END_GO_AHEAD(3) }

    enum class RecordType(val value: Int) { START(0), END(1), ERROR(2), SPAN_TAG(3), TRACE_TAG(4), TRACE_FLAG(5) }

    enum class StatusError(val value: Int) { NO_ERROR(0), ERROR(1) }
}

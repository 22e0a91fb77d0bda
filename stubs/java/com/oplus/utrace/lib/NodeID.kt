// Stand-in for the trace library's span node id (com.oplus.utrace.lib.NodeID), written from the
// SDK's calls: a span's tag (a caller's span id as "s_<id>", or the process tag) and its sequence
// number in the process.
package com.oplus.utrace.lib

data class NodeID(val tag: String, val seqId: Int) {

    /** The span id the caller gave (without "s_"), or the process tag; [full] adds the sequence number. */
    @JvmOverloads
    fun getSpanID(full: Boolean = false): String =
        if (full) "$tag.$seqId" else tag.removePrefix("s_")
}

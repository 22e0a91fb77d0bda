// Stand-in for the trace library's span categories (com.oplus.utrace.lib.SpanType): spans of the
// app's own code and spans of the system, each switched on or off by the SDK's window config.
package com.oplus.utrace.lib

enum class SpanType(val value: Int) {
    CodeSpans(0),
    SystemSpans(1)
}

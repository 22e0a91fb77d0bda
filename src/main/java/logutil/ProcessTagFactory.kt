/*
 * Supplies the process tag, which TraceUtils computes once through buildProcessTag.
 */
package logutil

internal val PROCESS_TAG_FACTORY: () -> String = {
    TraceUtils.buildProcessTag()
}

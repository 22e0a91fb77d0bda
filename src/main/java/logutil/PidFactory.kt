/*
 * Supplies the current process id, which TraceUtils caches after first access.
 */
package logutil

internal val PID_FACTORY: () -> Int = {
    android.os.Process.myPid()
}

/*
 * Closes a nullable resource; when a cause is given, a failure during close is added to it as
 * suppressed instead of thrown.
 */
package app.util.io

fun AutoCloseable?.closeWithCause(cause: Throwable?) {
    if (this == null) {
        return
    }
    if (cause == null) {
        this.close()
        return
    }
    try {
        this.close()
    } catch (th: Throwable) {
        cause.addSuppressed(th)
    }
}

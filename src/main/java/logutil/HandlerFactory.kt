/*
 * Builds the shared Handler bound to the lazily created common looper.
 */
package logutil

import android.os.Handler

internal val P_HANDLER: () -> Handler = {
    Handler(TraceUtils.commonLooper)
}

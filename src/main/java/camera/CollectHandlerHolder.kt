/*
 * Lazily starts one named background HandlerThread and exposes a Handler on its looper, with
 * helpers that remove pending callbacks by token or all at once.
 */
package camera

import android.os.Handler
import android.os.HandlerThread

object CollectHandlerHolder {

    private val thread by lazy {
        HandlerThread("flash_memory_uio").also { it.start() }
    }

    val handler by lazy {
        Handler(thread.looper)
    }

    fun cancelCallbacks(token: Any?) {
        handler.removeCallbacksAndMessages(token)
    }

    fun cancelAll() {
        handler.removeCallbacksAndMessages(null)
    }
}

/*
 * Adapts the error callbacks of MediaRecorder, OplusRecorder and OppoRecorder into one abstract
 * handleError, so a single subclass instance can be registered with any of the three. Each
 * override drops the recorder and extra values and forwards only what.
 */
package media.recorder

import android.media.MediaRecorder
import com.oplus.media.OplusRecorder
import com.oppo.media.OppoRecorder

abstract class RecorderErrorListener : OppoRecorder.OnErrorListener, OplusRecorder.OnErrorListener, MediaRecorder.OnErrorListener {
    override fun onError(recorder: MediaRecorder?, what: Int, extra: Int) {
        handleError(what)
    }

    override fun onError(recorder: OplusRecorder?, what: Int, extra: Int) {
        handleError(what)
    }

    override fun onError(recorder: OppoRecorder?, what: Int, extra: Int) {
        handleError(what)
    }

    abstract fun handleError(what: Int)
}

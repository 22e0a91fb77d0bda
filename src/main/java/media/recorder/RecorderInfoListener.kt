/*
 * Adapts the info callbacks of MediaRecorder, OplusRecorder and OppoRecorder into one abstract
 * handleInfo, so a single subclass instance can be registered with any of the three. Each override
 * drops the recorder and extra values and forwards only what.
 */
package media.recorder

import android.media.MediaRecorder
import com.oplus.media.OplusRecorder
import com.oppo.media.OppoRecorder

abstract class RecorderInfoListener : OppoRecorder.OnInfoListener, OplusRecorder.OnInfoListener, MediaRecorder.OnInfoListener{
    override fun onInfo(recorder: OplusRecorder?, what: Int, extra: Int) {
        handleInfo(what)
    }

    override fun onInfo(recorder: OppoRecorder?, what: Int, extra: Int) {
        handleInfo(what)
    }

    override fun onInfo(recorder: MediaRecorder, what: Int, extra: Int) {
        handleInfo(what)
    }

    abstract fun handleInfo(what: Int)
}

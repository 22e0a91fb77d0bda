/*
 * Declares one recorder type so callers can drive a recorder through the usual sequence of output
 * file, prepare (which may throw IOException), start, stop and release.
 */
package media.recorder

import java.io.IOException

interface RecorderController {

    fun setOutputFile(file: String)

    @Throws(IOException::class)
    fun prepare()

    fun start()

    fun stop()

    fun release()

    fun setOnInfoListener(listener: RecorderInfoListener?)

    fun setOnErrorListener(listener: RecorderErrorListener?)

    fun getOutputFile(): String?

    fun setMaxDuration(duration: Int)

}

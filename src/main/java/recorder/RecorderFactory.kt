package recorder

import media.recorder.RecorderController

/**
 * Makes the recorder that voice notes are written with: the device recorder in its MP3 setup.
 */
object RecorderFactory {
    fun createDefaultRecorder(): RecorderController = AudioRecorder(9)
}

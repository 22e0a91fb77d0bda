package com.oplus.gleanerservice.prisavan.framework.ability.collector.voice.asr

import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.coloros.commons.LogUtil

/**
 * One session with the speech service over its Messenger: prepare opens it, send streams 16-bit
 * PCM, release ends the audio, and the service then answers the text once, on the main thread.
 */
class AsrSocketClient(service: IBinder, private val onText: (String) -> Unit) {
    private val service = Messenger(service)
    private val replies = Messenger(Handler(Looper.getMainLooper()) { msg ->
        if (msg.what == MSG_RESULT) onText(msg.data.getString(KEY_TEXT) ?: "")
        true
    })

    fun prepare() = send(MSG_START)

    fun send(audio: ShortArray) = send(MSG_AUDIO) { putShortArray(KEY_AUDIO, audio) }

    fun release() = send(MSG_END)

    private fun send(what: Int, fill: Bundle.() -> Unit = {}) {
        val message = Message.obtain(null, what).apply {
            replyTo = replies
            data = Bundle().apply(fill)
        }
        // A service that has gone away loses the session; the client's timeout then reports it.
        runCatching { service.send(message) }
            .onFailure { LogUtil.logErrorThrowable(TAG, "send $what failed", it) }
    }

    companion object {
        private const val TAG = "AsrSocketClient"
        const val ACTION = "com.oplus.asr.action.SPEECH_SERVICE"
        const val MSG_START = 1
        const val MSG_AUDIO = 2
        const val MSG_END = 3
        const val MSG_RESULT = 4
        const val KEY_AUDIO = "audio"
        const val KEY_TEXT = "text"
    }
}

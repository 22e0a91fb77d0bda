// Stand-in for the device's speech-to-text service (another app on the device), as a service of
// this app that answers ACTION over a Messenger: START opens a session, AUDIO brings 16 kHz 16-bit
// PCM ("audio"), END has it answer RESULT with the "text" to the sender. Its recognizer is not
// rebuilt: it counts the audio it was sent but reads no words, so the text is empty. Under
// Robolectric a bound service is not created by bindService: a run or test hands this service's
// binder to Robolectric for ACTION.
package com.oplus.asr

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.util.Log

class SpeechServiceHost : Service() {

    private var samples = 0L

    private val messenger = Messenger(Handler(Looper.getMainLooper()) { msg ->
        when (msg.what) {
            START -> samples = 0
            AUDIO -> samples += msg.data.getShortArray("audio")?.size ?: 0
            END -> {
                Log.i(TAG, "recognized ${samples * 1000 / SAMPLE_RATE} ms of audio")
                val reply = Message.obtain(null, RESULT).apply { data = Bundle().apply { putString("text", "") } }
                runCatching { msg.replyTo?.send(reply) }
            }
        }
        true
    })

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    companion object {
        private const val TAG = "SpeechServiceHost"
        const val ACTION = "com.oplus.asr.action.SPEECH_SERVICE"
        private const val SAMPLE_RATE = 16000
        private const val START = 1
        private const val AUDIO = 2
        private const val END = 3
        private const val RESULT = 4
    }
}

package com.oplus.gleanerservice.prisavan.framework.ability.collector.voice.asr

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.IBinder
import com.coloros.commons.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * The app's speech-to-text client. While a note is recorded it reads the microphone as 16 kHz mono
 * PCM, hands each chunk with its volume (0..1) to the listener and keeps it; finish ends the
 * reading, connects to the speech service and, once connected, streams the kept audio through a
 * socket client (OnConnectSucceedContinuation). The listener gets the text once, or null when the
 * service cannot be reached or does not answer in time; after stop it gets nothing more.
 */
class AudioRecordAsrClient(private val context: Context, private val listener: Listener) {

    interface Listener {
        fun onAudio(audioData: ShortArray, volume: Float)
        fun onResult(text: String?)
    }

    enum class State {
        Idle, Recording, Recognizing, Stopped;

        fun isStopped() = this == Stopped
    }

    @Volatile
    var state = State.Idle
        private set

    @Volatile
    var socketClient: AsrSocketClient? = null
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val pendingAudio = ArrayList<ShortArray>()
    private val answered = AtomicBoolean(false)
    private var captureJob: Job? = null
    private var connection: ServiceConnection? = null

    /** False when the microphone cannot be opened; finish then reports no text. */
    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        val bufferSize = maxOf(AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING), CHUNK_SIZE * 4)
        val record = runCatching {
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize)
        }.getOrNull()
        if (record == null || record.state != AudioRecord.STATE_INITIALIZED) {
            LogUtil.logWarn(TAG, "microphone cannot be opened")
            record?.release()
            return false
        }
        record.startRecording()
        state = State.Recording
        captureJob = scope.launch { capture(record) }
        return true
    }

    private suspend fun capture(record: AudioRecord) {
        val buffer = ShortArray(CHUNK_SIZE)
        val startNanos = System.nanoTime()
        var samples = 0L
        try {
            while (state == State.Recording) {
                val read = record.read(buffer, 0, buffer.size)
                if (read <= 0) {
                    LogUtil.logWarn(TAG, "read error:$read")
                    break
                }
                val chunk = buffer.copyOf(read)
                synchronized(pendingAudio) { pendingAudio.add(chunk) }
                listener.onAudio(chunk, volumeOf(chunk))
                // A source that has audio at hand answers at once; waiting for the clock keeps the
                // chunks at the pace of speech.
                samples += read
                val ahead = samples * 1000 / SAMPLE_RATE - (System.nanoTime() - startNanos) / 1_000_000
                if (ahead > 0) delay(ahead)
            }
        } finally {
            record.stop()
            record.release()
        }
    }

    /** Ends the reading and has the kept audio turned into text. */
    fun finish() {
        if (state != State.Recording) {
            answer(null)
            return
        }
        state = State.Recognizing
        scope.launch {
            captureJob?.join()
            connect()
            delay(RESULT_TIMEOUT)
            LogUtil.logWarn(TAG, "no text in time")
            answer(null)
        }
    }

    /** Drops the recording and the session; nothing is reported any more. */
    fun stop() {
        state = State.Stopped
        answered.set(true)
        release()
    }

    /** Sends the audio kept so far to the socket client. */
    fun flushAudio() {
        val chunks = synchronized(pendingAudio) { pendingAudio.toList().also { pendingAudio.clear() } }
        LogUtil.logDebug(TAG, "flushAudio, chunks:${chunks.size}")
        chunks.forEach { socketClient?.send(it) }
    }

    private fun connect() {
        val service = context.packageManager.resolveService(Intent(AsrSocketClient.ACTION), 0)?.serviceInfo
        if (service == null) {
            LogUtil.logWarn(TAG, "no speech service")
            answer(null)
            return
        }
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                if (binder == null) {
                    answer(null)
                    return
                }
                socketClient = AsrSocketClient(binder) { answer(it) }
                scope.launch { OnConnectSucceedContinuation(this@AudioRecordAsrClient)(this) }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                answer(null)
            }
        }
        connection = conn
        val intent = Intent(AsrSocketClient.ACTION).setClassName(service.packageName, service.name)
        if (!context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
            answer(null)
        }
    }

    private fun answer(text: String?) {
        if (!answered.compareAndSet(false, true)) return
        LogUtil.logDebug(TAG, "answer, failed:${text == null}")
        state = State.Stopped
        release()
        listener.onResult(text)
    }

    private fun release() {
        connection?.let { conn -> runCatching { context.unbindService(conn) } }
        connection = null
        socketClient = null
        scope.cancel()
    }

    companion object {
        private const val TAG = "AudioRecordAsrClient"
        private const val SAMPLE_RATE = 16000
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT

        /** 40 ms of audio a chunk. */
        private const val CHUNK_SIZE = SAMPLE_RATE / 25
        private const val RESULT_TIMEOUT = 10_000L

        /** Maps the chunk's loudness from -60 dBFS (0) to full scale (1). */
        private fun volumeOf(chunk: ShortArray): Float {
            val rms = sqrt(chunk.sumOf { it.toDouble() * it } / chunk.size)
            if (rms < 1) return 0f
            return ((20 * log10(rms / Short.MAX_VALUE) + 60) / 60).toFloat().coerceIn(0f, 1f)
        }
    }
}

package com.oplus.gleanerservice.prisavan.framework.ability.collector.voice.asr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Runs once the ASR socket has connected. Unless the client has been stopped in the meantime,
 * the socket client is prepared and the buffered audio flushed, each followed by a short pause.
 * The socket client is released in every case.
 */
class OnConnectSucceedContinuation(private val asrClient: AudioRecordAsrClient) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // The stopped state is read only once here, so a stop that comes during either delay does
        // not skip the flush.
        if (!asrClient.state.isStopped()) {
            asrClient.socketClient?.prepare()
            delay(300)
            asrClient.flushAudio()
            delay(300)
        }
        // Reached whether or not the stopped check passed, so a stopped client still has its
        // socket client released.
        asrClient.socketClient?.release()
    }
}

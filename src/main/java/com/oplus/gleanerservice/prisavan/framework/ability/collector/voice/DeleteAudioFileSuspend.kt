/*
 * Deletes the given file if it exists, and logs any thrown exception under the VoiceCollector tag
 * while returning it as a failed Result.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.collector.voice

import com.coloros.commons.LogUtil
import java.io.File

suspend fun deleteAudioFile(file: File): Result<Unit> =
    runCatching { if (file.exists()) file.delete() }
        .onFailure { e ->
            LogUtil.logErrorThrowable("VoiceCollector", "delete audio file error:${e.message}", e)
        }

/*
 * Shows a local toast with duration 1500 on the collector's context, using waite_flash_complete on
 * success and recording_is_occupied otherwise.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.collector.voice

import com.oplus.gleanerservice.prisavan.R
import com.coloros.commons.utils.LocalToast

suspend fun VoiceCollector.toastReminder(success: Boolean) {
    val txt =
        if (success) context.getString(R.string.waite_flash_complete) else context.getString(R.string.recording_is_occupied)
    LocalToast.create(context, txt, 1500).show()
}

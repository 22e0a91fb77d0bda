/*
 * Numeric codes for what started a capture, with lookup from a raw int or from an Intent's extras.
 * Codes not listed map to UNKNOWN, which is also the fallback when the extra is missing.
 */
package com.oplus.gleanerservice.prisavan.framework.ability

import android.content.Intent
import androidx.annotation.Keep

@Keep
enum class TriggerType(val value: Int) {
    UNKNOWN(0),
    MAGIC_KEY(1),
    THREE_FINGERS_UP(2),
    CUI(3),
    SCREENSHOT(4),
    VOICE_RECORD(5),
    SCREENSHOT_NORMAL(6),
    SCREENSHOT_LONG(7),
    SCREENSHOT_AREA(8),
    AUTO_PAYMENT(11),
    AUTO_COLLECT(12),
    AUTO_PAYMENT_NOTIFICATION(14),
    AI_KEY_DOUBLE_CLICK(15),
    AI_KEY_LONG_PRESS(16),
    BREENO_TOUCH(17);

    /**
     * True only for VOICE_RECORD and AI_KEY_LONG_PRESS.
     */
    val isVoiceCollect: Boolean
        get() = this == VOICE_RECORD || this == AI_KEY_LONG_PRESS

    companion object {
        fun fromValue(value: Int): TriggerType {
            // Linear scan. Unlisted numbers such as 9, 10 or 13 yield UNKNOWN.
            return entries.firstOrNull { it.value == value } ?: UNKNOWN
        }

        fun fromIntent(intent: Intent): TriggerType {
            val triggerType = intent.getIntExtra("triggerType", UNKNOWN.value)

            // A MAGIC_KEY trigger (1) with a positive "longPressEventType" extra is reported as
            // VOICE_RECORD (5). A zero or missing extra keeps MAGIC_KEY.
            if (triggerType == MAGIC_KEY.value && intent.getIntExtra("longPressEventType", 0) > 0) {
                return VOICE_RECORD
            }

            return fromValue(triggerType)
        }
    }
}

/*
 * Kept data holder for a list type, an optional handle type and one named handle-type constant.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.config

import androidx.annotation.Keep

@Keep
data class VoiceFlashNoteType(
    var listType: Int = 0,
    var handleType: String? = null
) {
    companion object {
        const val HANDLE_TYPE_ONLY_DUCK = "only_duck"
    }
}

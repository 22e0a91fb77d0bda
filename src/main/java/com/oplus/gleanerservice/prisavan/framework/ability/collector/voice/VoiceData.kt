/*
 * Holds one collected voice record: its trigger, source app and activity, collect time, text,
 * audio path and volume samples. It also holds the entities, scene name and security result, which
 * stay mutable so they can be filled in after construction. @Keep keeps the class through code
 * shrinking.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.collector.voice

import androidx.annotation.Keep
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType
import com.oplus.gleanerservice.prisavan.framework.entity.IEntity

@Keep
data class VoiceData(
    val triggerType: TriggerType,
    val appName: String? = "",
    val packageName: String? = "",
    val activityName: String? = "",
    val collectTime: Long,
    var dataText: String,
    val audioFile: String?,
    val volumeData: List<Float>?,
    var dataEntity: List<IEntity>? = null,
    var sceneName: String? = null,
    var scheduleSecurityResult: Int? = 2,
) {
    companion object {
        const val VOLUME_DECIMAL_PRECISION_FACTOR: Int = 10000
        const val APP_NAME: String = "VoiceMemory"
    }
}

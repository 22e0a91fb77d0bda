/*
 * Maps a voice record to PreprocessData, with fixed type labels, formatted and raw collect time,
 * text, entity, audio file and a JSON extension carrying the trigger type and rounded volumes.
 */
package voice2

import app.prisavan.tracking.PrisaVanUtils
import com.oplus.gleanerservice.prisavan.framework.ability.collector.voice.VoiceData
import com.oplus.gleanerservice.prisavan.framework.schema.PreprocessData
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

fun VoiceData.toPreprocessData(): PreprocessData {
    // 扩展数据：触发类型与保留四位小数的音量数据，构造失败时为空
    val extendData = runCatching {
        val json = JSONObject()
        json.putOpt("triggerType", triggerType.value)
        val volumeArray = JSONArray()
        // For example, 0.123456 becomes 0.1235; a null volumeData yields an empty array.
        volumeData?.forEach { volume ->
            volumeArray.put((volume * 10000).roundToInt().toDouble() / 10000)
        }
        json.put("volumeData", volumeArray)
        json.toString()
    }.getOrNull()
    // A missing activity name, scene name or security result falls back to empty, "common" and 2.
    return PreprocessData(
        "VoiceMemory",
        this.activityName ?: "",
        PrisaVanUtils.formatShortDateTime(collectTime),
        collectTime.toString(),
        null,
        "VoiceMemory",
        dataText,
        null,
        this.dataEntity,
        listOf("common"),
        "",
        "",
        PreprocessData.DataAbstract.createDefault(),
        this.sceneName ?: "common",
        null,
        extendData ?: "",
        0,
        this.scheduleSecurityResult ?: 2,
        audioFile
    )
}

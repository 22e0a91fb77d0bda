package com.oplus.gleanerservice.prisavan.framework.schema

import android.content.Context
import androidx.annotation.Keep
import app.extension.JsonExclude
import app.extension.toJsonObject
import com.oplus.gleanerservice.prisavan.R
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType
import com.oplus.gleanerservice.prisavan.framework.entity.IEntity
import org.json.JSONArray
import org.json.JSONObject

/**
 * What a collection hands to the memory store: the page (or voice note) with its text, screenshot,
 * structured summary, entities and the result of its preprocessing.
 */
@Keep
data class PreprocessData(
    val packageName: String,
    val activityName: String,
    /** The collect time as shown to the user. */
    val collectTime: String,
    /** The collect time in epoch milliseconds. */
    val collectTimestamp: String,
    /** The time of the last update, in epoch milliseconds; null until the record is updated. */
    val updateTimestamp: String? = null,
    val appName: String?,
    val text: String,
    val title: String?,
    @JsonExclude var dataEntity: List<IEntity>? = null,
    val categories: List<String>,
    var screenshot: String,
    val deepLink: String,
    val dataAbstract: DataAbstract,
    /** The card (scene) type, such as "common", "article_info" or "voice_bill". */
    val sceneName: String,
    @JsonExclude val thing: Thing? = null,
    val extraData: String?,
    /** The security result of the summary: only 0 keeps it. */
    val summaryType: Int = 2,
    /** The security result of the text the schedules come from: only 0 lets them go on. */
    val scheduleSecurityResult: Int = 2,
    val audioFile: String? = null,
    @JsonExclude val resultType: ResultType = ResultType.UNKNOWN,
) {
    /**
     * The record as the store writes it: the fields above, the entities by their own kind and the
     * structured thing by its own write string.
     */
    val writeString: String?
        get() = toJsonObject()?.apply {
            put("resultType", resultType.value)
            dataEntity?.let { entities ->
                put("dataEntity", JSONArray().apply {
                    entities.forEach { entity -> entity.toJsonObject()?.let { put(it) } }
                })
            }
            thing?.getWriteString()?.let { put("thing", JSONObject(it)) }
        }?.toString()

    /**
     * How the preprocessing ended; [message] is logged.
     */
    enum class ResultType(val value: Int, val message: String) {
        UNKNOWN(0, "unknown"),
        AI_UNIT_FIRST_RETURN(1, "ai unit first return"),
        AI_UNIT_SUCCESS(2, "ai unit success"),
        AI_UNIT_NOT_SUPPORTED(3, "ai unit not supported"),
        AI_UNIT_ON_ERROR(4, "ai unit error"),
        AI_UNIT_ON_FAILURE(5, "ai unit failure"),
        AI_UNIT_TIMEOUT(6, "ai unit timeout"),
        BITMAP_NULL(7, "no bitmap"),
        NO_NETWORK(8, "no network"),
        PREPROCESS_CANCEL(9, "preprocess cancelled"),
    }

    /**
     * The structured summary of a page, as the entity extraction gives it (summary_data).
     */
    @Keep
    data class DataAbstract(
        val title: String? = "",
        var summary: String? = "",
        @com.google.gson.annotations.SerializedName("img_type")
        val imgType: String? = "",
    ) {
        companion object {
            fun create(): DataAbstract = DataAbstract()

            fun createDefault(): DataAbstract = DataAbstract()

            fun empty(): DataAbstract = DataAbstract(null, null, null)
        }
    }
}

/**
 * The business kind of a result: the type of its first business entity ("payment_bill",
 * "order_cater", ...), else the structured thing's kind, else "".
 */
fun getBussType(preprocessData: PreprocessData): String {
    preprocessData.dataEntity?.forEach {
        when (it) {
            is BillInfo -> return it.type
            is CaterOrderInfo -> return it.type
        }
    }
    return when (preprocessData.thing) {
        is PayAction -> "payment_bill"
        is Order -> "order"
        else -> ""
    }
}

/**
 * A result is valid when the preprocessing gave a structured answer (first return or final).
 */
fun isResultValid(preprocessData: PreprocessData): Boolean =
    preprocessData.resultType == PreprocessData.ResultType.AI_UNIT_FIRST_RETURN ||
        preprocessData.resultType == PreprocessData.ResultType.AI_UNIT_SUCCESS

/**
 * The capsule title of the success card: what was collected, by the trigger and page type.
 */
fun PreprocessData.getCollectedTitle(
    context: Context,
    triggerType: TriggerType,
    pageType: String = ""
): String {
    val resId = when {
        triggerType.isVoiceCollect -> R.string.voice_collected
        triggerType in SCREENSHOT_TRIGGERS -> R.string.screenshot_collected
        pageType == "video" -> R.string.video_collected
        pageType == "file" -> R.string.document_collected
        sceneName == "article_info" -> R.string.article_collected
        sceneName == "chat_info" -> R.string.chat_collected
        else -> R.string.memory_done
    }
    return context.getString(resId)
}

/**
 * The subject of the success card: the kind of information that was recognised.
 */
fun PreprocessData.getCollectedInfoTitle(
    context: Context,
    triggerType: TriggerType,
    bussType: String = getBussType(this),
    pageType: String = ""
): String {
    val resId = when {
        bussType == "payment_bill" -> R.string.pay_info_collected
        bussType == "order_cater" -> R.string.cater_code_collected
        pageType == "video" -> R.string.video_info_collected
        pageType == "post" -> R.string.postinfo_collected
        else -> when (sceneName) {
            "article_info" -> R.string.article_in_collected
            "chat_info" -> R.string.chat_info_collected
            "order_payment" -> R.string.pay_info_collected
            "order_movie" -> R.string.movie_info_collected
            "order_hotel" -> R.string.hotel_info_collected
            "order_tickets" -> R.string.ticket_info_collected
            "order_groupon" -> R.string.group_info_collected
            "order_common" -> R.string.order_info_collected
            "travel_flight" -> R.string.flight_info_collected
            "travel_train", "travel_common" -> R.string.travel_info_collected
            "travel_rentcar" -> R.string.rent_car_info_collected
            else -> if (triggerType.isVoiceCollect) R.string.memory_done_voice else R.string.memory_done_common
        }
    }
    return context.getString(resId)
}

/**
 * The summary line of the success card: the file's name, the structured summary or title, else the
 * common subtitle.
 */
fun PreprocessData.getCollectedSubtitle(
    context: Context,
    preprocessData: PreprocessData = this,
    bussType: String = getBussType(preprocessData),
    pageType: String = "",
    filePath: String? = null
): String {
    if (pageType == "file" && !filePath.isNullOrEmpty()) {
        return filePath.substringAfterLast('/')
    }
    val summary = preprocessData.dataAbstract.summary
    if (bussType.isEmpty() && !summary.isNullOrEmpty()) {
        return summary
    }
    val title = preprocessData.dataAbstract.title.takeUnless { it.isNullOrEmpty() } ?: preprocessData.title
    return title.takeUnless { it.isNullOrEmpty() } ?: context.getString(R.string.memory_done_common_subtitle)
}

private val SCREENSHOT_TRIGGERS = setOf(
    TriggerType.SCREENSHOT_NORMAL, TriggerType.SCREENSHOT_LONG, TriggerType.SCREENSHOT_AREA
)

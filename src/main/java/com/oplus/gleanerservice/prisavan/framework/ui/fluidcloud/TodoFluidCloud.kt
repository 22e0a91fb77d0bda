package com.oplus.gleanerservice.prisavan.framework.ui.fluidcloud

import androidx.annotation.Keep
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.R
import com.oplus.pantanal.seedling.update.SeedlingCardOptions
import app.extension.toJson
import org.json.JSONException
import org.json.JSONObject
import app.prisavan.tracking.PrisaVanUtils
import app.prisavan.tracking.FluidCloudUtils

sealed class TodoFluidCloud constructor(
    val isAdd: Boolean,
    val compactLeftImagePatch: String,
    val state: String,
    val title: String,
    val firstSubTitle: String,
    val secondSubTitle: String,
    val imagePath: String,
    val scheduleId: String,
    val bgColor: String = "",
    val textColor: String = "",
    val btnColor: String = "",
    val isTodo: Boolean = false
) {
    /**
     * Flat map sent on update; the colours go out as "" for AddSuccess and AddFail, and a null
     * toJson result becomes "", which JSONObject rejects with a JSONException.
     */
    private fun toData(): String = mapOf(
        "isAdd" to isAdd,
        "compactLeftImagePath" to compactLeftImagePatch,
        "state" to state,
        "title" to title,
        "firstSubTitle" to firstSubTitle,
        "secondSubTitle" to secondSubTitle,
        "isSecondSubTitleShow" to (secondSubTitle.isNotEmpty()),
        "imagePath" to imagePath,
        "serviceId" to SERVICE_ID,
        "serviceInstanceId" to scheduleId,
        "id" to scheduleId,
        "bgColor" to bgColor,
        "textColor" to textColor,
        "btnColor" to btnColor,
        "isTodo" to isTodo
    ).toJson() ?: ""

    /**
     * Same fields as toData, nested under a single "initData" key for show.
     */
    private fun toInitData(): String = HashMap<String, Any>().apply {
        this["initData"] = mapOf(
            "isAdd" to isAdd,
            "compactLeftImagePath" to compactLeftImagePatch,
            "state" to state,
            "title" to title,
            "firstSubTitle" to firstSubTitle,
            "secondSubTitle" to secondSubTitle,
            "isSecondSubTitleShow" to (secondSubTitle.isNotEmpty()),
            "imagePath" to imagePath,
            "serviceId" to SERVICE_ID,
            "serviceInstanceId" to scheduleId,
            "id" to scheduleId,
            "bgColor" to bgColor,
            "textColor" to textColor,
            "btnColor" to btnColor,
            "isTodo" to isTodo
        )
    }.toJson() ?: ""

    open fun show() {
        LogUtil.logDebug(TAG, "${this::class.java.simpleName}#$scheduleId show")
        val options = SeedlingCardOptions().apply {
            pageId = "pages/index"
            requestShowPanel = true
            milestone = true
            remindType = 12
        }
        // The !! throws a NullPointerException when BaseApplication has no current context.
        FluidCloudUtils.showFluidCloud(
            BaseApplication.getCurrentContext()!!,
            ACTION,
            JSONObject(toInitData()), options,
            scheduleId
        )
    }

    /**
     * A JSONException can come from building a JSONObject out of an empty payload string.
     */
    @Throws(JSONException::class)
    open fun update() {
        LogUtil.logDebug(TAG, "${this::class.java.simpleName}#$scheduleId update")
        val seedlingCards = FluidCloudHolder.getInstance().getCards(SERVICE_ID, scheduleId)
        // isAdd picks the page: Add stays on "pages/index" with remindType 12, while AddSuccess
        // and AddFail switch to "pages/result" with grade 4 and remindType 11.
        val options = if (isAdd) {
            SeedlingCardOptions().apply {
                pageId = "pages/index"
                requestShowPanel = true
                milestone = true
                remindType = 12
            }
        } else {
            SeedlingCardOptions().apply {
                pageId = "pages/result"
                requestShowPanel = true
                milestone = true
                grade = 4
                remindType = 11
            }
        }
        // At most one card matches the scheduleId, and when none is stored in the holder the loop
        // does nothing.
        seedlingCards?.forEach {
            FluidCloudUtils.updateFluidCloud(
                it,
                JSONObject(toData()),
                options
            )
        }
    }

    open fun dismiss() {
        LogUtil.logDebug(TAG, "${this::class.java.simpleName}#$scheduleId dismiss")
        FluidCloudUtils.removeFluidCloud(
            BaseApplication.getCurrentContext()!!,
            ACTION,
            scheduleId
        )
    }

    companion object {
        /**
         * This TAG equals ScheduleFluidCloud's, so log lines from both classes share one tag.
         */
        private const val TAG = "ScheduleFluidCloud"
        const val ACTION = "pantanal.intent.business.app.system.BRIRETEC_WRITE_CALENDAR"
        const val SERVICE_ID = "268452017"
    }

    /**
     * Takes no second subtitle, so isSecondSubTitleShow is always false; the three colours are
     * fixed rgba strings, with background and button equal.
     */
    @Keep
    class Add(scheduleId: String, title: String, firstSubTitle: String) : TodoFluidCloud(
        true,
        "/assets/images/ic_agent.png",
        PrisaVanUtils.getResourceString(R.string.add),
        title,
        firstSubTitle,
        "",
        "/assets/images/ic_calender.png",
        scheduleId,
        "rgba(255, 194, 25, 0.08)",
        "rgba(229, 161, 0, 1)",
        "rgba(255, 194, 25, 0.08)",
        true
    )

    /**
     * Keeps the default empty colours and sets isTodo through a named argument.
     */
    @Keep
    class AddSuccess(scheduleId: String) : TodoFluidCloud(
        false,
        "/assets/images/ic_agent.png",
        "",
        PrisaVanUtils.getResourceString(R.string.calendar_added),
        PrisaVanUtils.getResourceString(R.string.click_to_view),
        "",
        "/assets/images/ic_left_right.png",
        scheduleId,
        isTodo = true
    )

    /**
     * Same as AddSuccess apart from the failure strings and the error image.
     */
    @Keep
    class AddFail(scheduleId: String) : TodoFluidCloud(
        false,
        "/assets/images/ic_agent.png",
        "",
        PrisaVanUtils.getResourceString(R.string.add_fail),
        PrisaVanUtils.getResourceString(R.string.add_fail_retry),
        "",
        "/assets/images/ic_left_error.png",
        scheduleId,
        isTodo = true
    )
}

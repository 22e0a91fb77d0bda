/*
 * Models the three states of a calendar schedule card (prompt to add, added, failed) as subclasses
 * of one sealed class whose fields are the card's display values. show sends the fields wrapped
 * under "initData" to create the card on the index page. update finds the card stored in
 * FluidCloudHolder for SERVICE_ID and this scheduleId, then sends the flat field map with page
 * options chosen by isAdd. dismiss removes the card by scheduleId. An Add shown first can later be
 * replaced by an AddSuccess or AddFail built with the same scheduleId, but update only reaches
 * cards that were added to the holder.
 */
package com.oplus.gleanerservice.prisavan.framework.ui.fluidcloud

import androidx.annotation.Keep
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.R
import com.oplus.pantanal.seedling.update.SeedlingCardOptions
import app.extension.toJson
import org.json.JSONObject
import app.prisavan.tracking.PrisaVanUtils
import app.prisavan.tracking.FluidCloudUtils

sealed class ScheduleFluidCloud constructor(
    val isAdd: Boolean,
    val compactLeftImagePatch: String,
    val state: String,
    val title: String,
    val firstSubTitle: String,
    val secondSubTitle: String,
    val imagePath: String,
    val scheduleId: String,
) {
    /**
     * Flat map sent on update; isSecondSubTitleShow is derived, so AddSuccess, whose second
     * subtitle is "", sends false. A null toJson result becomes "", which JSONObject rejects with
     * a JSONException.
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
        "id" to scheduleId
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
            "id" to scheduleId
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
            JSONObject(toInitData()),
            options,
            scheduleId
        )
    }

    open fun update() {
        LogUtil.logDebug(TAG, "${this::class.java.simpleName}#$scheduleId update")
        val seedlingCards = FluidCloudHolder.getInstance().getCards(SERVICE_ID, scheduleId)
        // Add keeps the index page with remindType 12; AddSuccess and AddFail move the card to
        // "pages/result" with grade 4 and remindType 11.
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
        // getCards gets an instance id, so at most one card is updated, and nothing happens when
        // the holder has no matching card.
        seedlingCards?.forEach { FluidCloudUtils.updateFluidCloud(it, JSONObject(toData()), options) }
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
        private const val TAG = "ScheduleFluidCloud"
        const val ACTION = "pantanal.intent.business.app.system.BRIRETEC_WRITE_CALENDAR"
        const val SERVICE_ID = "268452017"
        /**
         * instanceId defaults to null, which is how FluidCloudHolder.removeAllScheduleCards calls
         * it; the value is passed on unchanged.
         */
        fun dismissInstance(instanceId: String? = null) {
            LogUtil.logDebug(TAG, "dismiss, instanceId:$instanceId")
            FluidCloudUtils.removeFluidCloud(
                BaseApplication.getCurrentContext()!!,
                ACTION,
                instanceId
            )
        }
    }

    /**
     * State text comes from a resource string and both subtitles from the caller; isAdd is true,
     * so update keeps the index page.
     */
    @Keep
    class Add(
        scheduleId: String,
        title: String,
        firstSubTitle: String,
        secondSubTitle: String
    ) : ScheduleFluidCloud(
        true,
        "/assets/images/ic_agent.png",
        PrisaVanUtils.getResourceString(R.string.add),
        title,
        firstSubTitle,
        secondSubTitle,
        "/assets/images/ic_calender.png",
        scheduleId
    )

    /**
     * Leaves state and the second subtitle empty, so the subtitle flag goes out false, and isAdd
     * false selects the result page on update.
     */
    @Keep
    class AddSuccess(scheduleId: String) : ScheduleFluidCloud(
        false,
        "/assets/images/ic_agent.png",
        "",
        PrisaVanUtils.getResourceString(R.string.calendar_added),
        PrisaVanUtils.getResourceString(R.string.click_to_view),
        "",
        "/assets/images/ic_left_right.png",
        scheduleId
    )

    /**
     * Built like AddSuccess but with failure strings and an error image.
     */
    @Keep
    class AddFail(scheduleId: String) : ScheduleFluidCloud(
        false,
        "/assets/images/ic_agent.png",
        "",
        PrisaVanUtils.getResourceString(R.string.add_fail),
        PrisaVanUtils.getResourceString(R.string.add_fail_retry),
        "",
        "/assets/images/ic_left_error.png",
        scheduleId
    )
}

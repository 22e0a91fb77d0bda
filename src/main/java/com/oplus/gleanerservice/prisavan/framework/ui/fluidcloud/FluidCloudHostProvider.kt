/*
 * Handles click actions and lifecycle events for floating cards hosted through
 * SeedlingCardWidgetProvider. call() maps a method name plus string extras to a handler, and each
 * handler builds an Intent for another app and launches it with startActivityWithKeyguard. Each
 * handler also posts a card dismissal or update on DelayedRunner and records a DSTrack click
 * result. onCardCreate and onDestroy keep FluidCloudHolder's card set current, and the schedule
 * handlers read that set to decide whether to set isPersist. onSizeChanged turns card size changes
 * into delayed removals or cancellations; each kind of removal uses its own DelayedRunner token,
 * so a later event can cancel an earlier pending one.
 */
package com.oplus.gleanerservice.prisavan.framework.ui.fluidcloud

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.CalendarContract

import androidx.core.content.FileProvider
import androidx.core.net.toUri

import app.prisavan.PackageInfoManager
import app.prisavan.tracking.DSTrack
import app.prisavan.tracking.FluidCloudUtils
import app.prisavan.tracking.startActivityWithKeyguard

import androidx.core.content.ContextCompat

import app.service.ServiceReleaser

import camera.CollectHandlerHolder
import camera.CollectUIManager
import camera.DelayedRunner

import com.coloros.commons.BaseApplication
import com.coloros.commons.logDebugWithI
import com.coloros.commons.logErrorWithI
import com.coloros.commons.logWarnWithI
import com.oplus.gleanerservice.prisavan.framework.ui.CalendarPermissionActivity
import com.oplus.pantanal.seedling.SeedlingCardWidgetProvider
import com.oplus.pantanal.seedling.bean.SeedlingCard
import com.oplus.pantanal.seedling.update.SeedlingCardOptions

import java.io.File

/**
 * call() receives card clicks as a method name with a Bundle of extras, and the on* overrides
 * receive card lifecycle and size events for every serviceId this provider serves.
 */
class FluidCloudHostProvider : SeedlingCardWidgetProvider() {

    /**
     * 移除所有的分发卡片
     *
     */
    private fun removeAllScheduleCards() {
        // Both gates are set elsewhere in this class. isPersist is set by viewScheduleDetails and
        // createCalendarSchedule when more than one card is held. pending is set by writeSchedule
        // after it launches the permission screen. Neither flag is cleared here.
        if (
            !FluidCloudHolder.getInstance().isPersist &&
            !CalendarPermissionActivity.pending.get()
        ) {
            logDebugWithI(TAG, "removeAllScheduleCards ready!")
            // Drops any pending resetToken dismissal, posted by writeSchedule or by the
            // result-panel branch of onSizeChanged, so this 5000 ms removal is the only one left.
            // The caller has already cancelled scheduleToken.
            CollectHandlerHolder.cancelCallbacks(DelayedRunner.resetToken)
            DelayedRunner.postDelayed(
                5000L, DelayedRunner.scheduleToken
            ) {
                logDebugWithI(TAG, "start remove all schedule card")
                ScheduleFluidCloud.dismissInstance()
            }
        } else {
            // Nothing is posted in this branch, so the schedule cards stay until another size
            // change or handler removes them.
            logDebugWithI(TAG, "removeAllCard: cannot remove all cards")
        }
    }

    private fun removeAllMasterParamCard() {
        logDebugWithI(TAG, "removeAllMasterParamCard")
        // Cancelling before posting leaves at most one pending finishToken task. Expanding the
        // card to size 9 within the 5000 ms cancels the same token and keeps the card.
        CollectHandlerHolder.cancelCallbacks(DelayedRunner.finishToken)
        DelayedRunner.postDelayed(
            5000L, DelayedRunner.finishToken
        ) {
            MasterParamFluidCloud.dismiss()
        }
    }

    /**
     * dismissDelay defaults to 4500 ms. onSizeChanged passes 0 when a fully expanded collect card
     * drops to size 0, and that removal still goes through the posted runnable rather than running
     * inline.
     */
    private fun removeCollectCard(dismissDelay: Long = 4500L) {
        logDebugWithI(TAG, "removeCollectCard")
        // viewMemoryDetails and the size-9 branch of onSizeChanged cancel this same token, so
        // either of them stops a pending global collect-card removal.
        CollectHandlerHolder.cancelCallbacks(DelayedRunner.cloudDismissToken)
        DelayedRunner.postDelayed(
            dismissDelay,
            DelayedRunner.cloudDismissToken
        ) {
            logDebugWithI(TAG, "start remove collect card")
            CollectFluidCloud.dismissGlobal()
        }
    }

    private fun removeFileCard() {
        logDebugWithI(TAG, "removeFileCard")
        // Same cancel-then-post pattern as the other removals. A size-9 change on the file card
        // cancels fileDismissToken before the 4500 ms elapse.
        CollectHandlerHolder.cancelCallbacks(DelayedRunner.fileDismissToken)
        DelayedRunner.postDelayed(
            4500L, DelayedRunner.fileDismissToken
        ) {
            logDebugWithI(TAG, "start remove file card")
            FileFluidCloud.dismiss()
        }
    }


    /**
     * Hands the file to a viewer through a content Uri rather than a raw path. Any throwable is
     * caught and tracked as return result 2, including the exception FileProvider.getUriForFile
     * raises for a path outside its configured roots.
     */
    private fun openFile(filePath: String) {
        logDebugWithI(TAG, "filecollect openFile: $filePath")
        try {
            val file = File(filePath)
            // The authority is "<packageName>.fileprovider", built from FILE_PROVIDER_NAME. If
            // context is null, fileUri stays null and the intent carries no data.
            val fileUri = context?.let {
                FileProvider.getUriForFile(it, "${it.packageName}.$FILE_PROVIDER_NAME", file)
            }
            val intent = Intent(Intent.ACTION_VIEW)//action = android.intent.action.VIEW
            // The result is a Boolean?, and only an explicit true pins the intent to that reader
            // package. A null or false result leaves the intent implicit, so any ACTION_VIEW
            // handler for text/plain can take it.
            val documentsReaderInstalled = context?.let {
                PackageInfoManager.isPackageInstalled(it, "andes.oplus.documentsreader")
            }
            if (documentsReaderInstalled == true) {
                intent.setPackage("andes.oplus.documentsreader")
            }
            // The MIME type is always text/plain, whatever the file's extension.
            intent.setDataAndType(fileUri, "text/plain")
            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content Uri without
            // holding its own permission for this provider's files.
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            // The dismissal is queued before the launch, so it stays queued even if
            // startActivityWithKeyguard throws and the catch records a failure.
            DelayedRunner.postDelayed {
                FileFluidCloud.dismiss()
            }
            context?.startActivityWithKeyguard(intent)
            DSTrack.CardClick().setCardType11().setClickPos2().setRedirectPg4().setReturnResult1()
                .track()
        } catch (e: Throwable) {
            logErrorWithI(TAG, "filecollect openFile fail, ${e.message}")
            DSTrack.CardClick().setCardType11().setClickPos2().setRedirectPg4().setReturnResult2()
                .track()
        }
    }

    /**
     * type is "0" when call() saw "goCamera" and "1" for "goCameraBtn". It only selects click
     * position 1 or 2 in each tracking event. The deeplink string from extras becomes the intent's
     * data Uri.
     */
    private fun goCamera(instanceId: String, type: String, extra: Bundle?) {
        val deeplink = extra?.getString("deeplink")
        // call() already rejects a null id, but an empty id still reaches this check. An empty id,
        // or a missing or empty deeplink, is tracked as return result 2 and nothing is launched.
        if (instanceId.isEmpty() || deeplink.isNullOrEmpty()) {
            val track =
                DSTrack.CardClick().setCardType16()
            when (type) {
                "0" -> track.setClickPos1()
                else -> track.setClickPos2()
            }
            (track).setRedirectPg5().setReturnResult2().track()
            logErrorWithI(TAG, "instanceId or deeplink is empty")
            return
        }
        // The intent is explicit by package with a custom action. Any throwable from the launch is
        // caught below and tracked as return result 2.
        val intent = Intent()
        intent.action = "com.oplus.camera.action.IMPORT_PRESET"
        intent.data = deeplink.toUri()
        intent.setPackage("com.oplus.camera")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // This is posted before the try, so the card for instanceId is dismissed whether the
        // launch succeeds or fails.
        DelayedRunner.postDelayed {
            MasterParamFluidCloud.dismiss(instanceId)
        }
        try {
            context?.startActivityWithKeyguard(intent)
            val track = DSTrack.CardClick().setCardType16()
            when (type) {
                "0" -> track.setClickPos1()
                else -> track.setClickPos2()
            }
            (track).setRedirectPg5().setReturnResult1().track()
        } catch (e: Throwable) {
            val track = DSTrack.CardClick().setCardType16()
            when (type) {
                "0" -> track.setClickPos1()
                else -> track.setClickPos2()
            }
            (track).setRedirectPg5()
                .setReturnResult2().track()
            logErrorWithI(TAG, "goCamera, startActivity failed ${e.message}")
        }
    }

    /**
     * "-1" is treated like an empty id, and both only log. Ids containing "auto_bill" choose the
     * BILL_DETAIL action; all others go to VIEW_DETAIL with the id unchanged.
     */
    private fun viewMemoryDetails(dataId: String) {
        logDebugWithI(TAG, "viewMemoryDetails, dataId: $dataId")
        if (dataId.isEmpty() || dataId == "-1") {
            logWarnWithI(TAG, "viewMemoryDetails, dataId empty or -1")
            return
        }
        val action = if (dataId.contains("auto_bill")) {
            "com.oplus.aimemory.action.BILL_DETAIL"
        } else {
            "com.oplus.aimemory.action.VIEW_DETAIL"
        }
        val intent = Intent(action).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            setPackage("com.oplus.aimemory")
            putExtra("startType", "colordirectservice_click")
            if (dataId.contains("auto_bill")) {
                // Only the text before the first "&" is sent. For example, "auto_bill_7&x" gives
                // bill_id "auto_bill_7", and an id with no "&" is sent whole.
                putExtra("bill_id", dataId.split("&").first())
            } else {
                putExtra("id", dataId)
            }
        }
        runCatching {
            // Cancels any pending collapse-triggered global removal under cloudDismissToken, then
            // posts a dismissal of CollectFluidCloud.Success built from this dataId.
            CollectHandlerHolder.cancelCallbacks(DelayedRunner.cloudDismissToken)
            DelayedRunner.postDelayed {
                CollectFluidCloud.Success(dataId).dismiss()
            }
            // If the launch throws, the dismissal posted above is still queued. onFailure then
            // logs and tracks return result 2.
            context?.startActivityWithKeyguard(intent)
            DSTrack.CardClick().setCardType10().setClickPos1().setRedirectPg1().setReturnResult1()
                .track()
        }.onFailure {
            logErrorWithI(TAG, "viewMemoryDetails fail, ${it.message}")
            DSTrack.CardClick().setCardType10().setClickPos1().setRedirectPg1().setReturnResult2()
                .track()
        }
    }

    /**
     * Re-pushes every card returned for "268452017" except the one with instanceId, keeping each
     * card's own pageId and extra data and setting grade 4 and remindType 0. type is only logged.
     * A null list updates nothing.
     */
    private fun updateAllCapsuleState(instanceId: String, type: Int = 0) {
        logDebugWithI(TAG, "updateAllCapsuleState, instanceId: $instanceId, type: $type")
        (FluidCloudHolder.getInstance().getCards("268452017"))
            ?.filter { it.serviceInstanceId != instanceId }
            ?.forEach {
                val fluidCloudData = it.getExtraData()
                val options = SeedlingCardOptions().apply {
                    setPageId(it.pageId)
                    setRequestShowPanel(true)
                    setMilestone(true)
                    setGrade(4)
                    setRemindType(0)
                }
                FluidCloudUtils.updateFluidCloud(it, fluidCloudData, options)
            }
    }

    /**
     * Refreshes only the cards whose serviceInstanceId is not yet in FluidCloudHolder's instance
     * id list, which writeSchedule extends before calling this. For example, with cards A, B and C
     * and only A recorded, B and C each get a posted update to "pages/index" with remindType 12
     * and null data.
     */
    private fun updateOtherSchedule() {
        val instanceIds = FluidCloudHolder.getInstance().getInstanceIds()
        (FluidCloudHolder.getInstance().getCards("268452017"))
            ?.filter { it.serviceInstanceId !in instanceIds }
            ?.forEach {
                // Each card gets its own posted task, and the task captures that card's reference
                // from the filtered list.
                DelayedRunner.postDelayed {
                    val options = SeedlingCardOptions().apply {
                        setPageId("pages/index")
                        setRequestShowPanel(true)
                        setMilestone(true)
                        setGrade(4)
                        setRemindType(12)
                    }
                    FluidCloudUtils.updateFluidCloud(it, null, options)
                }
            }
    }


    /**
     * 跳转日历app
     *
     * @param scheduleId 巡采数据id
     */
    private fun viewScheduleDetails(scheduleId: String) {
        // Both lookups that can fail (no schedule for the id, or a null eventId) log an error,
        // track return result 2 and launch nothing. Only the second of these can pass
        // schedule.type to the tracker.
        logDebugWithI(TAG, "viewScheduleDetails, $scheduleId")
        val schedule = CollectUIManager.getInstance().findSchedule(scheduleId)
        if (schedule == null) {
            logErrorWithI(TAG, "viewScheduleDetails, schedule is null")
            DSTrack.CardClick().setCardTypeByCode().setClickPos1().setRedirectPg2()
                .setReturnResult2().track()
            return
        }
        if (schedule.eventId == null) {
            logErrorWithI(TAG, "viewScheduleDetails, eventId is null")
            DSTrack.CardClick().setCardTypeByCode(schedule.type).setClickPos1().setRedirectPg2()
                .setReturnResult2().track()
            return
        }
        val fluidCloud = FluidCloudHolder.getInstance()
        // With more than one card held, isPersist is set so that a later collapse does not remove
        // every schedule card, because removeAllScheduleCards checks this flag. The flag is not
        // cleared in this class.
        if (fluidCloud.countCards() > 1) {
            logDebugWithI(TAG, "viewScheduleDetails, other fc exist, need persist")
            fluidCloud.isPersist = true
        }
        val intent: Intent
        // Type 1 opens a task Uri with the task item MIME type, and every other type opens a
        // calendar event Uri. task_begin_time is added only when startTime is non-zero.
        if (schedule.type == 1) {
            intent = Intent().apply {
                action = Intent.ACTION_VIEW
                setPackage("com.coloros.calendar")
                setDataAndType(
                    "content://com.oplus.task/tasks/${schedule.eventId}".toUri(),
                    "vnd.android.cursor.item/task"
                )
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                )
                schedule.startTime.takeIf { it != 0L }
                    ?.let { putExtra("task_begin_time", it) }
            }
        } else {
            intent = Intent().apply {
                action = Intent.ACTION_VIEW
                data = "content://com.android.calendar/events/${schedule.eventId}".toUri()
                setPackage("com.coloros.calendar")
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                )
                addCategory(Intent.CATEGORY_DEFAULT)
            }
        }
        runCatching {
            // Queued before the launch. It dismisses the clicked instance, then
            // updateAllCapsuleState re-pushes every other card returned for "268452017".
            DelayedRunner.postDelayed {
                ScheduleFluidCloud.dismissInstance(scheduleId)
                updateAllCapsuleState(scheduleId)
            }
            context?.startActivityWithKeyguard(intent)
            DSTrack.CardClick().setCardTypeByCode(schedule.type).setClickPos1().setRedirectPg2()
                .setReturnResult1().track()
        }.onFailure {
            logErrorWithI(TAG, "viewScheduleDetails fail, ${it.message}")
            DSTrack.CardClick().setCardTypeByCode(schedule.type).setClickPos1().setRedirectPg2()
                .setReturnResult2().track()
        }
    }

    /**
     * Permission is checked before the schedule lookup. Without both calendar permissions the
     * permission screen opens even for an unknown id, and the click is tracked with
     * schedule?.type, which may be null.
     */
    private fun writeSchedule(scheduleId: String) {
        logDebugWithI(TAG, "writeSchedule, $scheduleId")
        val schedule = CollectUIManager.getInstance().findSchedule(scheduleId)
        if (!checkCalendarPermission()) {
            logDebugWithI(TAG, "no calendar permission")
            val intent = Intent(context, CalendarPermissionActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            runCatching {
                context?.startActivityWithKeyguard(intent)
                // Set only after the launch returns. If the launch throws, runCatching swallows
                // the exception and pending keeps its previous value.
                CalendarPermissionActivity.pending.set(true)
            }
            DSTrack.CardClick().setCardTypeByCode(schedule?.type).setClickPos2().setReturnResult3()
                .track()
            return
        }
        // An unknown id shows the AddFail card, then dismisses it after 5000 ms under resetToken.
        // removeAllScheduleCards and the result-panel branch of onSizeChanged cancel that same
        // token.
        if (schedule == null) {
            logWarnWithI(TAG, "add calendar, but find no calendar.")
            DelayedRunner.postDelayed {
                ScheduleFluidCloud.AddFail(scheduleId).update()
            }
            DelayedRunner.postDelayed(
                5000L,
                DelayedRunner.resetToken
            ) {
                ScheduleFluidCloud.AddFail(scheduleId).dismiss()
            }
            DSTrack.CardClick().setCardTypeByCode().setClickPos2().setReturnResult2().track()
            return
        }
        // The id is recorded before the result is checked. A result of 1 shows AddSuccess, and
        // -200 shows AddFail. Any other value updates no card and tracks nothing, but the id stays
        // recorded and updateOtherSchedule still runs.
        val result = schedule.write()
        FluidCloudHolder.getInstance().addInstanceId(scheduleId)
        if (result == 1) {
            schedule.isAdd = 1
            DelayedRunner.postDelayed {
                ScheduleFluidCloud.AddSuccess(scheduleId).update()
            }
            DelayedRunner.postDelayed(
                5000L,
                DelayedRunner.resetToken
            ) {
                ScheduleFluidCloud.AddSuccess(scheduleId).dismiss()
            }
            DSTrack.CardClick().setCardTypeByCode(schedule.type).setClickPos2()
                .setReturnResult1().track()
        } else if (result == -200) {
            DelayedRunner.postDelayed {
                ScheduleFluidCloud.AddFail(scheduleId).update()
            }
            DelayedRunner.postDelayed(
                5000L,
                DelayedRunner.resetToken
            ) {
                ScheduleFluidCloud.AddFail(scheduleId).dismiss()
            }
            DSTrack.CardClick().setCardTypeByCode(schedule.type).setClickPos2()
                .setReturnResult4().track()
        }
        // A failure here is only logged as a warning, so the earlier card updates and tracking
        // stand.
        runCatching {
            updateOtherSchedule()
        }.onFailure {
            logWarnWithI(
                TAG, "update other schedule, failure: ${it.message}"
            )
        }
    }

    /**
     * Opens a prefilled insert screen. Type 1 builds a task insert that carries content and, for a
     * non-zero start time, dtstart; this branch names no package, so the system resolves the
     * handler. Other types insert a calendar event with begin and end times, description, title,
     * location and all-day false.
     */
    private fun createCalendarSchedule(scheduleId: String) {
        logDebugWithI(TAG, "createCalendarSchedule, $scheduleId")
        val schedule = CollectUIManager.getInstance().findSchedule(scheduleId)
        if (schedule == null) {
            logErrorWithI(TAG, "createCalendarSchedule, schedule is null")
            DSTrack.CardClick().setCardTypeByCode().setClickPos1().setRedirectPg2()
                .setReturnResult2().track()
            return
        }
        val fluidCloud = FluidCloudHolder.getInstance()
        // Same rule as viewScheduleDetails: more than one held card sets isPersist, which blocks
        // removeAllScheduleCards.
        if (fluidCloud.countCards() > 1) {
            logDebugWithI(TAG, "createCalendarSchedule, other fc exist, need persist")
            fluidCloud.isPersist = true
        }
        val intent: Intent
        if (schedule.type == 1) {
            intent = Intent().apply {
                action = Intent.ACTION_INSERT
                type = "vnd.android.cursor.item/task"
                putExtra("insert_type", 1)
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                )
                putExtra("content", schedule.showFirstSubTitle)
                (schedule.startTime.takeIf { it != 0L }
                    ?: null)?.let {
                    // takeIf turns a zero startTime into null, and "?: null" changes nothing, so
                    // dtstart is added only for non-zero start times.
                    putExtra("dtstart", schedule.startTime)
                }
            }
        } else {
            intent = Intent().apply {
                action = Intent.ACTION_INSERT
                data = "content://com.android.calendar/events".toUri()
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                )
                addCategory(Intent.CATEGORY_DEFAULT)
                setPackage("com.coloros.calendar")
                putExtra(
                    CalendarContract.EXTRA_EVENT_BEGIN_TIME, schedule.startTime
                )
                putExtra(
                    CalendarContract.EXTRA_EVENT_END_TIME, schedule.endTime
                )
                putExtra(
                    CalendarContract.Events.DESCRIPTION, schedule.description
                )
                putExtra(
                    CalendarContract.EXTRA_EVENT_ALL_DAY, false
                )
                putExtra(
                    CalendarContract.Events.TITLE, schedule.title
                )
                putExtra(
                    CalendarContract.Events.EVENT_LOCATION, schedule.address
                )
            }
        }
        runCatching {
            // Queued before the launch, so the clicked schedule card is dismissed and the others
            // refreshed even when the launch fails.
            DelayedRunner.postDelayed {
                ScheduleFluidCloud.dismissInstance(scheduleId)
                updateAllCapsuleState(scheduleId)
            }
            context?.startActivityWithKeyguard(intent)
            DSTrack.CardClick().setCardTypeByCode(schedule.type).setClickPos1().setRedirectPg2()
                .setReturnResult1().track()
        }.onFailure {
            logErrorWithI(TAG, "createCalendarSchedule fail, ${it.message}")
            DSTrack.CardClick().setCardTypeByCode(schedule.type).setClickPos1().setRedirectPg2()
                .setReturnResult2().track()
        }
    }

    /**
     * Returns false at the first permission of READ_CALENDAR and WRITE_CALENDAR that is not
     * granted, and true only if both are granted.
     */
    private fun checkCalendarPermission(): Boolean {
        val checkCalendarPermission = Manifest.permission.READ_CALENDAR
        for (permission in arrayOf<String>(
            checkCalendarPermission,
            Manifest.permission.WRITE_CALENDAR
        )) {
            // The !! throws if BaseApplication has no current context. writeSchedule does not
            // catch that, so the exception reaches call(), which logs it.
            val context = BaseApplication.getCurrentContext()!!
            if (ContextCompat.checkSelfPermission(
                    context,
                    permission,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        return true
    }

    override fun onCardObserve(context: Context, clientName: String, cards: List<SeedlingCard>) {

    }

    /**
     * ServiceReleaser.release() runs before the base class's onCreate, and the base result is
     * returned unchanged.
     */
    override fun onCreate(): Boolean {
        ServiceReleaser.release()
        return super.onCreate()
    }

    /**
     * Every branch reads a string extra and only logs a warning when the extra is null, which
     * includes a null extras Bundle. Unknown methods do nothing. isTodo is only logged. Any
     * throwable from a handler is caught and logged, and super.call always runs afterwards with
     * the same arguments.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        logDebugWithI(
            TAG,
            "method: $method,isTodo:${extras?.getString("isTodo")?.equals("true") == true}"
        )
        try {
            when (method) {
                "goMemory" -> {
                    val dataId = extras?.getString("id")
                    if (dataId == null) {
                        logWarnWithI(TAG, "dataId is null")
                    } else {
                        viewMemoryDetails(dataId)
                    }
                }

                "goCalendarDetails" -> {
                    val scheduleId = extras?.getString("id")
                    if (scheduleId == null) {
                        logWarnWithI(TAG, "schedule id is null")
                    } else {
                        viewScheduleDetails(scheduleId)
                    }
                }

                "AddSchedule" -> {
                    val scheduleId = extras?.getString("id")
                    if (scheduleId == null) {
                        logWarnWithI(TAG, "schedule id is null")
                    } else {
                        writeSchedule(scheduleId)
                    }
                }

                "goCalendarEdit" -> {
                    val scheduleId = extras?.getString("id")
                    if (scheduleId == null) {
                        logWarnWithI(TAG, "schedule id is null")
                    } else {
                        createCalendarSchedule(scheduleId)
                    }
                }

                "OpenFile" -> {
                    val filePath = extras?.getString("filePath")
                    if (filePath == null) {
                        logWarnWithI(TAG, "filePath is null")
                    } else {
                        openFile(filePath)
                    }
                }

                "goCamera", "goCameraBtn" -> {
                    val id = extras?.getString("id")
                    if (id == null) {
                        logWarnWithI(TAG, "id is null")
                    } else {
                        // Maps "goCamera" to click type "0" and "goCameraBtn" to "1". The whole
                        // extras Bundle is passed on so goCamera can read "deeplink".
                        goCamera(id, if (method == "goCamera") "0" else "1", extras)
                    }
                }

                else -> {
                }
            }
        } catch (ex: Throwable) {
            logErrorWithI(TAG, "$method failure: ${ex.message}")
        }

        return super.call(method, arg, extras)
    }

    override fun onCardCreate(context: Context, card: SeedlingCard) {
        logDebugWithI(
            TAG,
            "onCardCreate, serviceId: ${card.serviceId}, instanceId: ${card.serviceInstanceId}"
        )
        // Adds the card to the set that countCards and getCards read. onDestroy removes it again,
        // so the count reflects the currently live cards.
        FluidCloudHolder.getInstance().addCard(card)
    }

    /**
     * 卡片订阅成功
     *
     * @param context 上下文
     * @param card 卡片
     */
    override fun onSubscribed(context: Context, card: SeedlingCard) {
    }

    /**
     * 订阅取消
     *
     * @param context 上下文
     * @param card 卡片
     */
    override fun onUnSubscribed(context: Context, card: SeedlingCard) {}
    override fun onShow(context: Context, card: SeedlingCard) {
        logDebugWithI(
            TAG,
            "onShow, serviceId: ${card.serviceId}, instanceId: ${card.serviceInstanceId}"
        )
    }

    override fun onHide(context: Context, card: SeedlingCard) {
        logDebugWithI(
            TAG,
            "onHide, serviceId: ${card.serviceId}, instanceId: ${card.serviceInstanceId}"
        )
    }

    override fun onDestroy(context: Context, card: SeedlingCard) {
        logDebugWithI(
            TAG,
            "onDestroy, serviceId: ${card.serviceId}, instanceId: ${card.serviceInstanceId}"
        )
        FluidCloudHolder.getInstance().removeCard(card)
    }

    /**
     * When no collection is running, the only effect is on service "268452016": isLarge becomes
     * true exactly when newSize is 9, and the method returns. During collection, each serviceId
     * branch below either schedules a delayed removal or cancels one.
     */
    override fun onSizeChanged(
        context: Context, card: SeedlingCard, oldSize: Int, newSize: Int
    ) {
        super.onSizeChanged(context, card, oldSize, newSize)
        logDebugWithI(
            TAG,
            "onSizeChanged, serviceId: ${card.serviceId}, instanceId: ${card.serviceInstanceId}, oldSize: $oldSize, newSize: $newSize, cardIndex: ${card.cardIndex}"
        )
        if (!CollectUIManager.getInstance().isCollecting()) {
            if (card.serviceId == "268452016") {
                FluidCloudHolder.getInstance().isLarge = newSize == 9
            }
            return
        }
        if (card.serviceId == "268452016") {
            //收起
            if (newSize == 7) {
                removeCollectCard()
                //完全展开
            } else if (newSize == 9) {
                CollectHandlerHolder.cancelCallbacks(DelayedRunner.cloudDismissToken)
                DSTrack.CollectCapsuleClick().track()
                //完成信息卡片被移除
            } else if (newSize == 0 && oldSize == 9) {
                // Only a drop from 9 to 0 removes the collect card immediately and tracks a
                // successful click. A drop to 0 from any other size does nothing.
                removeCollectCard(0L)
                DSTrack.CardClick().setCardType10().setClickPos1().setRedirectPg1()
                    .setReturnResult1().track()
            }
        } else if (card.serviceId == "268452017") {
            // Every size change on this service cancels a pending removeAllScheduleCards. Size 7
            // then posts it again, so only the latest collapse starts the 5000 ms wait.
            CollectHandlerHolder.cancelCallbacks(DelayedRunner.scheduleToken)
            if (newSize == 7) {
                removeAllScheduleCards()
            } else if (newSize == 9 && card.pageId == "pages/result.json") {
                logDebugWithI(TAG, "Start Remove Schedule Results Expansion Panel")
                CollectHandlerHolder.cancelCallbacks(DelayedRunner.resetToken)
                DelayedRunner.postDelayed(
                    5000L, DelayedRunner.resetToken
                ) {
                    ScheduleFluidCloud.dismissInstance()
                }
            }
        } else if (card.serviceId == "268452018") {
            if (newSize == 7) {
                removeFileCard()
            } else if (newSize == 9) {
                // Expanding the file card cancels the 4500 ms removal posted by removeFileCard.
                CollectHandlerHolder.cancelCallbacks(DelayedRunner.fileDismissToken)
            }

        } else if (card.serviceId == "268452022") {
            if (newSize == 7) {
                removeAllMasterParamCard()
            } else if (newSize == 9) {
                // Expanding this card cancels the 5000 ms removal posted by
                // removeAllMasterParamCard under finishToken.
                CollectHandlerHolder.cancelCallbacks(DelayedRunner.finishToken)
            }
        }
    }

    override fun onUpdateData(
        context: Context, card: SeedlingCard, data: Bundle
    ) {
        logDebugWithI(
            TAG,
            "onUpdateData, serviceId: ${card.serviceId}, instanceId: ${card.serviceInstanceId}"
        )
    }

    companion object {
        private const val TAG = "FluidCloudHostProvider--"
        private const val IS_TODO = "true"
        private const val CLICK_TYPE_CARD = "0"
        private const val CLICK_TYPE_BUTTON = "1"
        /**
         * Appended to the package name to form the FileProvider authority in openFile, and that
         * authority has to match the one the provider is declared with.
         */
        private const val FILE_PROVIDER_NAME = "fileprovider"
        private const val FLUID_NOTIFICATION_HIDE = 0
    }
}

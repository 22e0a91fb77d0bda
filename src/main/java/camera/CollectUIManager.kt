/*
 * Turns data collection callbacks into timed fluid cloud cards, start animations and tracking
 * events. Each callback works out a delay from lastPostTime, then posts its UI work through
 * DelayedRunner onto the single collect handler thread, so cards wait for the start animation
 * window and run in the order they were posted. Success and error clouds also get a dismissal
 * posted CLOUD_DISMISS_DELAY_MS after they show, most under cloudDismissToken so pending
 * dismissals can be cancelled together. onStart resets the per-session state. Schedules from the
 * latest entity batch stay available for lookup by their generated id, and a personal info write
 * that returned 1 is cleared at the next onStart.
 */
package camera

import android.os.SystemClock

import app.prisavan.tracking.CodeBookUtils
import app.prisavan.tracking.DSTrack
import app.prisavan.tracking.FeatureSupportChecker
import app.prisavan.tracking.PrisaVanUtils
import app.prisavan.tracking.LargeScreenNoteResult
import app.prisavan.tracking.VibratorUtils
import app.prisavan.tracking.isCuiCollectEnabled
import app.prisavan.tracking.isScreenshotTrigger

import collect.CollectStartInfo

import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil

import datacollect.CollectListener
import datacollect.DataCollectRegistry
import datacollect.EntityListener

import datacollect2.DataCollectManager

import com.oplus.gleanerservice.prisavan.R
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType
import com.oplus.gleanerservice.prisavan.framework.entity.CalendarSchedule
import com.oplus.gleanerservice.prisavan.framework.entity.IEntity
import com.oplus.gleanerservice.prisavan.framework.entity.MasterParamInfo
import com.oplus.gleanerservice.prisavan.framework.entity.PersonalInfos
import com.oplus.gleanerservice.prisavan.framework.ui.animation.CollectAnimHelper
import com.oplus.gleanerservice.prisavan.framework.ui.fluidcloud.CollectFluidCloud
import com.oplus.gleanerservice.prisavan.framework.ui.fluidcloud.FileFluidCloud
import com.oplus.gleanerservice.prisavan.framework.ui.fluidcloud.FluidCloudHolder
import com.oplus.gleanerservice.prisavan.framework.ui.fluidcloud.MasterParamFluidCloud
import com.oplus.gleanerservice.prisavan.framework.ui.fluidcloud.ScheduleFluidCloud
import com.oplus.gleanerservice.prisavan.framework.ui.fluidcloud.TodoFluidCloud
import com.oplus.pantanal.seedling.util.SeedlingTool

import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

class CollectUIManager : CollectListener, EntityListener {

    /**
     * Schedules from the most recent entity batch, each tagged with the id its card was shown
     * under; a synchronized wrapper because writes happen on the collect handler thread while
     * getSchedules hands the same list to callers.
     */
    private val schedules = Collections.synchronizedList(mutableListOf<CalendarSchedule>())

    /**
     * Uptime in milliseconds before which result cards are held back; 0 means no hold.
     * onActivityStart sets it ahead of now, and onCollectSuccess pushes it on by POST_INTERVAL_MS
     * for each result, which spaces consecutive cards.
     */
    private var lastPostTime: Long = 0

    /**
     * Set by beginCollecting, cleared by onStart and stopCollecting, read through isCollecting.
     */
    @Volatile
    private var collecting = AtomicBoolean(false)

    /**
     * True after a personal info write returned 1, so the next onStart clears that info through
     * CodeBookUtils and resets the flag.
     */
    private var personalInfoPending = AtomicBoolean(false)

    /**
     * Returns the live list itself, so a later batch or onStart changes what callers see.
     */
    fun getSchedules(): List<CalendarSchedule> = schedules

    /**
     * Linear scan that returns the first schedule with the given id, or null when none matches,
     * including after onStart or a new entity batch has cleared the list.
     */
    fun findSchedule(scheduleId: String): CalendarSchedule? {
        for (s in schedules) {
            if (s.scheduleId == scheduleId) return s
        }
        return null
    }

    override fun onCollectStart() {
        LogUtil.logDebug(TAG, "onPreprocess")
    }

    override fun onCollectFinished() {
        LogUtil.logDebug(TAG, "onCollectOver")
        // Marks collection as begun, which also posts markCollectDeferred after the default 500
        // ms.
        beginCollecting()

        // The global dismissal uses cloudDismissToken, so cancelCallbacks with that token drops it
        // together with the other pending cloud dismissals.
        DelayedRunner.postDelayed(CLOUD_DISMISS_DELAY_MS, DelayedRunner.cloudDismissToken) {
            CollectFluidCloud.dismissGlobal()
        }
    }

    override fun onStart() {
        LogUtil.logDebug(TAG, "onStart")

        // Resets per-session state so a new session starts with no hold on cards and no schedules
        // left from the previous one.
        collecting.set(false)
        schedules.clear()
        lastPostTime = 0

        if (personalInfoPending.get()) {
            CodeBookUtils.clearPersonalInfo()
            personalInfoPending.set(false)
        }
    }

    override fun onActivityStart(
        startInfo: CollectStartInfo,
        activityName: String,
        largeScreenNoteResult: LargeScreenNoteResult
    ) {
        val triggerType = startInfo.triggerType
        val isContinuousRecord = startInfo.isContinuousRecord
        val cuiCollectType = startInfo.cuiCollectType

        LogUtil.logDebug(TAG, "onExtract continuousRecord support： $isContinuousRecord")
        // Screenshot triggers and enabled cuiCollectType values skip the start animation; the
        // preprocess cloud shows only when recording is not continuous and the collect manager
        // reports that it is collecting.
        if (shouldSkipAnimation(triggerType, cuiCollectType)) {
            if (!isContinuousRecord && DataCollectManager.getInstance().isCollecting) {
                CollectFluidCloud.PreprocessState().show()
            }
            lastPostTime = SystemClock.uptimeMillis() + ANIMATION_SKIP_DELAY_MS
        } else {
            LogUtil.logDebug(TAG, "onExtract, start play collect anim")
            val context = BaseApplication.getAppContext()

            LogUtil.logDebug(
                TAG,
                "largeScreenNoteType： ${largeScreenNoteResult.type}  windowInfo: ${largeScreenNoteResult.windowInfo}"
            )
            CollectAnimHelper.startPlay(
                context, triggerType, false,
                activityName, largeScreenNoteResult.windowInfo,
                isContinuousRecord, largeScreenNoteResult.type
            )

            // Only the three-finger-up trigger adds a vibration once the animation has started.
            if (triggerType == TriggerType.THREE_FINGERS_UP) {
                VibratorUtils.vibrateWithStrength(context, 1, 2400, 11)
            }
        }

        // Holds results until 2600 ms after this start: at uptime 10000 lastPostTime becomes
        // 12600, so a success arriving at 11000 waits 1600 ms.
        lastPostTime = SystemClock.uptimeMillis() + 2600
    }

    override fun onEntitiesCollected(entities: List<IEntity>) {
        LogUtil.logDebug(TAG, "onCollectEntity")

        // The delay is the time left until lastPostTime and never negative; any result other than
        // true from isAIMemorySupported applies the hold, while true posts at once.
        val delay = if (PrisaVanUtils.isAIMemorySupported() != true) {
            Math.max(lastPostTime - SystemClock.uptimeMillis(), 0)
        } else 0L

        // Runs on the collect handler thread, and clearing first leaves only this batch's
        // schedules in the list. Entity types other than the three handled here are ignored.
        DelayedRunner.postDelayed(delay) {
            schedules.clear()
            beginCollecting()

            for (entity in entities) {
                when (entity) {
                    is MasterParamInfo -> {
                        handleMasterParamInfo(entity)
                    }
                    is PersonalInfos -> {
                        handlePersonalInfos(entity)
                    }
                    is CalendarSchedule -> {
                        // The fresh id is stored on the entity before it is listed, so the card
                        // and findSchedule use the same id.
                        val scheduleId = SeedlingTool.genServiceInstanceId()
                        entity.scheduleId = scheduleId
                        schedules.add(entity)
                        if (entity.type == 1) {
                            val isSupport = FeatureSupportChecker.isFeatureSupported(
                                BaseApplication.getAppContext(),
                                "com.android.providers.calendar",
                                "isSupportTask",
                            )
                            if (isSupport) {
                                TodoFluidCloud.Add(
                                    scheduleId,
                                    entity.showTitle, entity.showFirstSubTitle
                                ).show()
                                DSTrack.ServiceCardExposure().setCardType12().track()
                            } else {
                                LogUtil.logErrorDetail(TAG, "Todo is not supported")
                            }
                        } else {
                            ScheduleFluidCloud.Add(
                                scheduleId,
                                entity.showTitle, entity.showFirstSubTitle, entity.showSecondSubTitle
                            ).show()
                            DSTrack.ServiceCardExposure().setCardType1().track()
                        }
                    }
                }
            }
        }
    }

    private fun handleMasterParamInfo(masterParamInfo: MasterParamInfo) {
        showMasterParamSaved(masterParamInfo)
    }

    private fun handlePersonalInfos(entity: PersonalInfos) {
        writePersonalInfo(entity)
    }

    override fun onCollectSuccess(
        dataId: String,
        appName: String?,
        title: String?,
        contentDescription: String?,
        isDealDuplicateData: Boolean,
        filePath: String?
    ) {
        LogUtil.logDebug(TAG, "onSuccess, dataId: $dataId")
        // Same hold as the other callbacks; the next line then moves lastPostTime to the post time
        // plus POST_INTERVAL_MS. At uptime 11000 with lastPostTime 12600, the delay is 1600 and
        // lastPostTime becomes 13100.
        val delay = if (PrisaVanUtils.isAIMemorySupported() != true) {
            Math.max(lastPostTime - SystemClock.uptimeMillis(), 0)
        } else 0L

        lastPostTime = SystemClock.uptimeMillis() + delay + POST_INTERVAL_MS

        DelayedRunner.postDelayed(delay) {
            beginCollecting()
            // For duplicate data the existing success cloud is updated rather than a new one
            // shown.
            if (isDealDuplicateData) {
                CollectFluidCloud.Success(dataId, appName, title, contentDescription).update()
            } else {
                CollectFluidCloud.Success(dataId, appName, title, contentDescription).show()
            }
        }

        // Timed dismissal only when the fluid cloud is not large; in the example above it fires at
        // uptime 17600, 5000 ms after the card shows.
        if (!FluidCloudHolder.getInstance().isLarge) {
            DelayedRunner.postDelayed(delay + CLOUD_DISMISS_DELAY_MS, DelayedRunner.cloudDismissToken) {
                CollectFluidCloud.Success(dataId, appName, title, contentDescription).dismiss()
            }
        }

        // A file path gets its own card. Any earlier file cloud is dismissed before the new one
        // shows, and its timed dismissal uses fileDismissToken so it can be cancelled apart from
        // the other clouds.
        if (!filePath.isNullOrEmpty()) {
            LogUtil.logDebug(TAG, "onSuccess, dataId: $dataId")
            DelayedRunner.postDelayed(delay) {
                FileFluidCloud.dismiss()
                FileFluidCloud.Success(filePath).show()
                DSTrack.ServiceCardExposure().setCardType11().track()
            }
            DelayedRunner.postDelayed(delay + CLOUD_DISMISS_DELAY_MS, DelayedRunner.fileDismissToken) {
                FileFluidCloud.dismiss()
            }
        }
    }

    override fun onError(code: Int, message: String, isDealDuplicateData: Boolean) {
        LogUtil.logErrorDetail(TAG, "onFail, code: $code, message: $message")

        val delay: Long = if (PrisaVanUtils.isAIMemorySupported() != true) {
            Math.max(lastPostTime - SystemClock.uptimeMillis(), 0)
        } else 0L

        // Each error code picks a failure cloud, which shows after the same hold and is dismissed
        // 5000 ms later under cloudDismissToken. For -120 and -110, beginCollecting gets 0, so
        // markCollectDeferred is posted without the 500 ms wait.
        when (code) {
            -200 -> {
                DelayedRunner.postDelayed(delay) {
                    beginCollecting()
                    CollectFluidCloud.FailNoNetwork().show()
                }
                DelayedRunner.postDelayed(delay + CLOUD_DISMISS_DELAY_MS, DelayedRunner.cloudDismissToken) {
                    CollectFluidCloud.FailNoNetwork().dismiss()
                }
            }
            -120 -> {
                DelayedRunner.postDelayed(delay) {
                    beginCollecting(0L)
                    CollectFluidCloud.FailNotSupportSensitive().show()
                }
                DelayedRunner.postDelayed(delay + CLOUD_DISMISS_DELAY_MS, DelayedRunner.cloudDismissToken) {
                    CollectFluidCloud.FailNotSupportSensitive().dismiss()
                }
            }
            -110 -> {
                DelayedRunner.postDelayed(delay) {
                    beginCollecting(0L)
                    CollectFluidCloud.FailNotSupport().show()
                }
                DelayedRunner.postDelayed(delay + CLOUD_DISMISS_DELAY_MS, DelayedRunner.cloudDismissToken) {
                    CollectFluidCloud.FailNotSupport().dismiss()
                }
            }
            -500 -> {
                DelayedRunner.postDelayed(delay) {
                    beginCollecting()
                    CollectFluidCloud.Fail().show()
                }
                DelayedRunner.postDelayed(delay + CLOUD_DISMISS_DELAY_MS, DelayedRunner.cloudDismissToken) {
                    CollectFluidCloud.Fail().dismiss()
                }
            }
            else -> {
                DelayedRunner.postDelayed(delay) {
                    beginCollecting()
                    // Codes not listed above update the current fail cloud for duplicate data and
                    // show a new one otherwise.
                    if (isDealDuplicateData) {
                        CollectFluidCloud.Fail().update()
                    } else {
                        CollectFluidCloud.Fail().show()
                    }
                }
                DelayedRunner.postDelayed(delay + CLOUD_DISMISS_DELAY_MS, DelayedRunner.cloudDismissToken) {
                    CollectFluidCloud.Fail().dismiss()
                }
            }
        }
    }

    /**
     * Builds a master param card with a fresh instance id. Title and labels come from string
     * resources, while the content, deep link and icon JSON come from CameraMasterParamHelper; the
     * exposure is recorded after the card is shown.
     */
    private fun showMasterParamSaved(masterParamInfo: MasterParamInfo) {
        val cardId = SeedlingTool.genServiceInstanceId()
        val context = BaseApplication.getAppContext()

        val title = context.getString(R.string.master_param_fluid_saved)

        val helper = CameraMasterParamHelper
        val content = helper.buildTitle(masterParamInfo, context)

        val imageLabel = context.getString(R.string.master_param_fluid_content)
        val buttonText = context.getString(R.string.master_param_button_text)
        val actionUri = helper.buildDeepLinkUri(masterParamInfo)
        val iconItems = helper.iconItemsToJson(masterParamInfo)

        MasterParamFluidCloud.Success(
            cardId, title, content, imageLabel, buttonText, actionUri, iconItems
        ).show()

        DSTrack.ServiceCardExposure().setCardType16().track()
    }

    /**
     * Subscribes this instance to both the collect and the entity callbacks in
     * DataCollectRegistry.
     */
    fun registerListeners() {
        DataCollectRegistry.apply {
            addListener(this@CollectUIManager)
            addEntityListener(this@CollectUIManager)
        }
    }

    fun isCollecting(): Boolean = collecting.get()

    fun stopCollecting() {
        collecting.set(false)
    }

    /**
     * Sets the flag at once; markCollectDeferred runs later on the handler thread, after delayMs,
     * or as soon as the thread is free when delayMs is 0 or less.
     */
    fun beginCollecting(delayMs: Long = 500L) {
        collecting.set(true)
        DelayedRunner.postDelayed(delayMs) {
            DataCollectManager.getInstance().markCollectDeferred()
        }
    }

    private fun shouldSkipAnimation(triggerType: TriggerType, cuiCollectType: Int): Boolean {
        return triggerType.isScreenshotTrigger() || triggerType.isCuiCollectEnabled(cuiCollectType)
    }

    /**
     * Returns early when auto-fill save info is unsupported; only a write() result of 1 marks the
     * info for clearing at the next onStart.
     */
    private fun writePersonalInfo(entity: PersonalInfos) {
        LogUtil.logDebug(TAG, "writePersonalInfo")

        if (!CodeBookUtils.isAutoFillSaveInfoSupported()) {
            LogUtil.logDebug(TAG, "do not support write personal information.")
            return
        }

        val code = entity.write()
        if (1 == code) {
            personalInfoPending.set(true)
        }

        LogUtil.logDebug(TAG, "write personal info, code: $code")
    }

    companion object {
        private val TAG = "CollectUIManager"

        /**
         * How long success and error clouds stay up before their timed dismissal, in ms.
         */
        private const val CLOUD_DISMISS_DELAY_MS = 5000L
        /**
         * Gap added after each success card before the next result card may show.
         */
        private const val POST_INTERVAL_MS = 500L
        private const val ANIMATION_SKIP_DELAY_MS = 1000L

        @Volatile
        private var instance: CollectUIManager? = null

        /**
         * Double-checked locking on the class with a volatile field, so concurrent first calls
         * still create a single instance.
         */
        fun getInstance(): CollectUIManager {
            return instance ?: synchronized(CollectUIManager::class.java) {
                instance ?: CollectUIManager().also { instance = it }
            }
        }
    }
}

package datacollect2

import android.content.Context
import ai.memory.AiMemoryChecker
import app.prisavan.dialog.SwitchGuideDialog
import app.prisavan.tracking.DSTrack
import app.prisavan.tracking.FunctionSupportUtils
import app.prisavan.stylus.StylusCollector
import app.prisavan.collector.LongScreenshotCollector
import app.prisavan.collector.NormalScreenshotCollector
import app.prisavan.tracking.KeyLogTrack
import app.prisavan.tracking.PrisaVanUtils
import collect.CollectServiceTaskManager
import collect.CollectStartInfo
import app.article.ArticleCollector
import collector.CollectTask
import collector.PageCollector
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.R
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType
import com.oplus.gleanerservice.prisavan.framework.ability.collector.payment.PaymentCollector
import com.oplus.gleanerservice.prisavan.framework.ability.collector.voice.VoiceCollector
import datacollect.DataCollectRegistry
import datastore.PaymentStorage
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import util.UiDispatcher

/**
 * The owner of the collect session: checks that a trigger may collect, picks the collector for it
 * and runs it, keeps what the collectors and the cards share while it runs (the trigger, the
 * memory a new collection continues, the animation and image stages) and ends the session, after
 * which the collect service may stop.
 */
class DataCollectManager private constructor() {

    /** The trigger of the collection under way, null when none is. */
    @Volatile
    var activeTriggerType: TriggerType? = null
        private set

    /** True while a collector runs, and while the cards hold the session (markCollectDeferred). */
    @Volatile
    var isCollecting: Boolean = false
        private set

    @Volatile
    private var currentTask: CollectTask? = null

    /** The memory that a new collection continues (continuous record), while its result shows. */
    @Volatile
    private var previousMemoryId: String? = null

    @Volatile
    private var collectDeferred = false

    @Volatile
    private var animationFinished = CompletableDeferred<Unit>()

    @Volatile
    private var imageStageReady = CompletableDeferred<Unit>()

    @Volatile
    private var previousStop: Job? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val switchGuide by lazy { SwitchGuideDialog() }

    /**
     * Starts collecting for [startInfo]'s trigger. Returns false when the trigger may not collect
     * now (a device mode, the feature off, a screen it cannot read) or no collector takes it;
     * otherwise the collector runs in the background and true is returned.
     */
    fun startCollect(context: Context, startInfo: CollectStartInfo): Boolean {
        val triggerType = startInfo.triggerType
        LogUtil.logInfo(TAG, "startCollect, trigger: $triggerType")
        if (!FunctionSupportUtils.canTrigger(context, triggerType)) {
            return false
        }
        if (!AiMemoryChecker.isAiMemoryAvailable(context)) {
            KeyLogTrack.logMemoryFail("ai memory not available")
            openIntroduceGuide(context, triggerType)
            return false
        }
        if (readsScreen(triggerType) && FunctionSupportUtils.isNoteSupportedForDevice(context)) {
            DataCollectRegistry.notifyError(NOT_SUPPORT_INFO, context.getString(R.string.memory_do_not_support))
            return false
        }
        val task = createTask(context, startInfo)
        if (task == null) {
            LogUtil.logWarn(TAG, "no collector for $triggerType")
            return false
        }
        val previous = previousMemoryId
        if (!previous.isNullOrEmpty() && PrisaVanUtils.isAIMemorySupported(context) == true) {
            startInfo.isContinuousRecord = true
            startInfo.prevMemoryId = previous
        }
        currentTask?.cancel()
        synchronized(this) {
            currentTask = task
            activeTriggerType = triggerType
            isCollecting = true
            collectDeferred = false
            imageStageReady = CompletableDeferred()
        }
        DSTrack.reset()
        DSTrack.setEntryType(triggerType)
        DSTrack.setInfoSrcByTrigger(triggerType)
        KeyLogTrack.logMemoryStart(triggerType)
        scope.launch {
            val nothingShown = try {
                task.startCollect()
            } catch (e: Exception) {
                LogUtil.logErrorDetail(TAG, "collect failed: $e")
                DataCollectRegistry.notifyError(ERROR_TOAST, context.getString(R.string.memory_fail))
                true
            }
            LogUtil.logInfo(TAG, "collect over, nothing shown: $nothingShown")
            if (currentTask === task) {
                if (!nothingShown) {
                    savePreviousMemoryId()
                }
                currentTask = null
                if (nothingShown || !collectDeferred) {
                    endCollect()
                }
            }
        }
        return true
    }

    /**
     * The collector of a trigger: a voice trigger records, a screenshot trigger reads the
     * screenshot it was given, the others read the page in front.
     */
    private fun createTask(context: Context, startInfo: CollectStartInfo): CollectTask? =
        when (startInfo.triggerType) {
            TriggerType.SCREENSHOT_AREA -> StylusCollector(context, startInfo)
            TriggerType.AUTO_COLLECT -> ArticleCollector(context, startInfo)
            TriggerType.SCREENSHOT_NORMAL -> NormalScreenshotCollector(context, startInfo)
            TriggerType.SCREENSHOT_LONG -> LongScreenshotCollector(context, startInfo)
            TriggerType.MAGIC_KEY, TriggerType.THREE_FINGERS_UP, TriggerType.CUI,
            TriggerType.AI_KEY_DOUBLE_CLICK, TriggerType.BREENO_TOUCH -> PageCollector(context, startInfo)
            TriggerType.VOICE_RECORD, TriggerType.AI_KEY_LONG_PRESS -> VoiceCollector(context, startInfo)
            TriggerType.AUTO_PAYMENT, TriggerType.AUTO_PAYMENT_NOTIFICATION -> PaymentCollector(context, startInfo)
            else -> null
        }

    private fun readsScreen(triggerType: TriggerType) =
        triggerType != TriggerType.AUTO_PAYMENT_NOTIFICATION && !triggerType.isVoiceCollect

    /** The user ended the collection (a voice press was released). */
    fun stopCollect() {
        LogUtil.logInfo(TAG, "stopCollect")
        currentTask?.stopCollect()
    }

    /**
     * The feature is off: shows the guide that leads to the memory app's switch.
     */
    fun openIntroduceGuide(context: Context, triggerType: TriggerType) {
        LogUtil.logInfo(TAG, "openIntroduceGuide, trigger: $triggerType")
        UiDispatcher.post { switchGuide.show() }
    }

    /**
     * A continuous record starts: the memory it continues is closed in the memory app.
     */
    fun stopPreviousData(context: Context) {
        val previous = previousMemoryId ?: return
        LogUtil.logInfo(TAG, "stopPreviousData, memoryId: $previous")
        previousStop = scope.launch {
            PaymentStorage.saveData(
                context, null, previous, false, PaymentStorage.StorageStage.CONTINUOUS_STOP.value
            )
        }
    }

    /** The memory stored by the collection under way becomes the one the next one continues. */
    fun savePreviousMemoryId() {
        val memoryId = when (val task = currentTask) {
            is PageCollector -> task.memoryId
            is NormalScreenshotCollector -> task.memoryId
            else -> null
        }
        memoryId?.takeIf { it.isNotEmpty() }?.let { previousMemoryId = it }
    }

    /** Waits until the closing of the continued memory is stored. */
    suspend fun awaitDataStored() {
        withTimeoutOrNull(WAIT_MILLIS) { previousStop?.join() }
    }

    /** The collect animation of a continuous record starts again. */
    fun clearAnimationFinished() {
        animationFinished = CompletableDeferred()
    }

    /** The cards tell that the collect animation has ended. */
    fun setAnimationFinished() {
        animationFinished.complete(Unit)
    }

    /** Waits (at most a few seconds) for the collect animation of the record [memoryId]. */
    suspend fun awaitAnimation(memoryId: String) {
        LogUtil.logDebug(TAG, "awaitAnimation, memoryId: $memoryId")
        withTimeoutOrNull(WAIT_MILLIS) { animationFinished.await() }
    }

    /**
     * A continuous record stored its first stage: the session collects again, and the closing of
     * the memory it continues is awaited.
     */
    suspend fun syncCollectState() {
        isCollecting = true
        awaitDataStored()
    }

    /**
     * Once the animation of the continuous record [memoryId] has ended, that record is the one a
     * next collection continues.
     */
    suspend fun clearContinuous(memoryId: String) {
        awaitAnimation(memoryId)
        previousMemoryId = memoryId
    }

    /** Waits (at most a few seconds) until the cards have shown the stored picture or an error. */
    suspend fun waitImageStage() {
        withTimeoutOrNull(WAIT_MILLIS) { imageStageReady.await() }
    }

    suspend fun awaitCollectResult() = waitImageStage()

    fun setImageStageReady() {
        imageStageReady.complete(Unit)
    }

    /** The cards keep the session while they show what was collected, until [setCollectOver]. */
    fun markCollectDeferred() {
        collectDeferred = true
        isCollecting = true
    }

    /**
     * The cards are gone: the session ends, now or when its collector returns, and nothing
     * continues it.
     */
    fun setCollectOver() {
        previousMemoryId = null
        collectDeferred = false
        if (currentTask == null) {
            endCollect()
        }
    }

    /** Ends the session; the collect service stops when no task waits. */
    fun endCollect() {
        LogUtil.logInfo(TAG, "endCollect")
        synchronized(this) {
            isCollecting = false
            collectDeferred = false
            activeTriggerType = null
        }
        CollectServiceTaskManager.checkStopService()
    }

    companion object {
        private const val TAG = "DataCollectManager"
        private const val WAIT_MILLIS = 3000L
        private const val NOT_SUPPORT_INFO = -110
        private const val ERROR_TOAST = -500

        private val manager by lazy { DataCollectManager() }

        @JvmStatic
        fun getInstance(): DataCollectManager = manager
    }
}

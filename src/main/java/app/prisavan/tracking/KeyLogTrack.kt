/*
 * Logs the timing and outcome of a memory run and passes phase durations to DSTrack. Each start
 * method stores System.currentTimeMillis() in a shared field, and the matching end method
 * subtracts it, so the start must come first. The pairs are: logServiceStart then
 * logAnimationStart for phase 1; logCollectionStart then logAiUnitStart for phase 2;
 * logAiUnitStart or logAsrStart then logAiUnitEnd for phase 3; logDataStoreStart then
 * logDataStoreEnd for phase 4. currentTrigger, set by logMemoryStart, selects the screenshot
 * wording in later success, fail and entity logs. Every method here that touches these fields or
 * the date format is @Synchronized on the object.
 */
package app.prisavan.tracking

import android.util.Log
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType
import datastore.PaymentStorage.SaveType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object KeyLogTrack {
    /**
     * memoryStart and memoryEnd bracket one run: logMemoryStart sets the start, and either
     * logMemorySuccess or logMemoryFail sets the end.
     */
    private var memoryStart = 0L
    private var memoryEnd = 0L
    private var aiUnitStart = 0L
    private var dataStoreStart = 0L
    private var collectionStart = 0L
    /**
     * logAnimationStart subtracts this value, so logServiceStart must run first for phase 1 to
     * measure from service start.
     */
    private var serviceStart = 1L
    /**
     * The value persists across runs until the next logMemoryStart; since it starts as UNKNOWN,
     * calls made before any start use the non-screenshot wording.
     */
    var currentTrigger: TriggerType = TriggerType.UNKNOWN

    private val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

    @Synchronized
    fun logMemoryStart(triggerType: TriggerType) {
        memoryStart = System.currentTimeMillis()
        currentTrigger = triggerType
        // AI_KEY_LONG_PRESS and VOICE_RECORD share the voice wording, and every trigger other than
        // those and SCREENSHOT gets the generic text.
        when (triggerType) {
            TriggerType.SCREENSHOT -> {
                Log.i(
                    "KeyLogTrack",
                    "Start screenshot memory, trigger = $triggerType",
                )
            }
            TriggerType.AI_KEY_LONG_PRESS, TriggerType.VOICE_RECORD -> {
                Log.i(
                    "KeyLogTrack",
                    "Start voice memory, trigger = $triggerType",
                )
            }
            else -> {
                Log.i(
                    "KeyLogTrack",
                    "Start memory, trigger = $triggerType",
                )
            }
        }
    }

    @Synchronized
    fun logMemorySuccess() {
        // Example: logMemoryStart at 1000 ms and this call at 1350 ms log total time = 350ms.
        memoryEnd = System.currentTimeMillis()
        when (currentTrigger) {
            TriggerType.SCREENSHOT -> {
                Log.i(
                    "KeyLogTrack",
                    "End screenshot success, total time = ${memoryEnd - memoryStart}ms",
                )
            }
            else -> {
                Log.i(
                    "KeyLogTrack",
                    "End memory success, total time = ${memoryEnd - memoryStart}ms",
                )
            }
        }
    }

    @Synchronized
    fun logMemoryFail(error: String) {
        // Sets memoryEnd but logs no duration, only the reason passed in, such as the mode names
        // from FunctionSupportUtils.canTrigger.
        memoryEnd = System.currentTimeMillis()
        when (currentTrigger) {
            TriggerType.SCREENSHOT -> {
                LogUtil.logErrorDetail(
                    "KeyLogTrack",
                    "End screenshot fail, error = $error",
                )
            }
            else -> {
                LogUtil.logErrorDetail(
                    "KeyLogTrack",
                    "End memory fail, error = $error",
                )
            }
        }
    }

    fun logReceiveEvent(event: Int, triggerType: TriggerType) {
        Log.i("KeyLogTrack", "Receive Event = $event, trigger = $triggerType")
    }

    @Synchronized
    fun logServiceStart() {
        serviceStart = System.currentTimeMillis()
        Log.i("KeyLogTrack", "service start, time = ${DATE_FORMAT.format(serviceStart)}")
    }

    @Synchronized
    fun logAnimationStart() {
        val time = System.currentTimeMillis()
        // Phase 1 is the time since logServiceStart; the animation start time itself is not
        // stored.
        DSTrack.recordPhaseDuration(1, time - serviceStart)
        Log.i("KeyLogTrack", "animation start, time = ${DATE_FORMAT.format(time)}")
    }

    @Synchronized
    fun logCollectionStart() {
        collectionStart = System.currentTimeMillis()
        Log.i("KeyLogTrack", "collection start, time = ${DATE_FORMAT.format(collectionStart)}")
    }

    @Synchronized
    fun logAiUnitStart() {
        val time = System.currentTimeMillis()
        // Phase 2 runs from logCollectionStart, and the same timestamp becomes the base for phase
        // 3.
        DSTrack.recordPhaseDuration(2, time - collectionStart)
        aiUnitStart = time
        Log.i("KeyLogTrack", "Call AIUnit start, time = ${DATE_FORMAT.format(aiUnitStart)}")
    }

    @Synchronized
    fun logAiUnitEnd(status: String?) {
        val time = System.currentTimeMillis()
        // Phase 3 measures from aiUnitStart, which logAsrStart also overwrites, so after an ASR
        // start this reports the time since ASR began.
        DSTrack.recordPhaseDuration(3, time - aiUnitStart)
        Log.i("KeyLogTrack",
            "Call AIUnit end, time = ${DATE_FORMAT.format(time)}, status: $status")
    }

    fun logRuleFilterStart() {
        Log.i("KeyLogTrack", "Call RuleFilter start")
    }

    fun logRuleFilterEnd(status: String) {
        Log.i("KeyLogTrack", "Call RuleFilter end, status = $status")
    }

    @Synchronized
    fun logDataStoreStart() {
        dataStoreStart = System.currentTimeMillis()
        Log.i("KeyLogTrack", "Call DataStore start, time = ${DATE_FORMAT.format(dataStoreStart)}")
    }

    /**
     * saveType defaults to the ordinal id of SaveType.DEFAULT and is only logged; phase 4 measures
     * from logDataStoreStart.
     */
    @Synchronized
    fun logDataStoreEnd(status: String?, saveType: Int = SaveType.DEFAULT.ordinalId()) {
        val time = System.currentTimeMillis()
        DSTrack.recordPhaseDuration(4, time - dataStoreStart)
        Log.i("KeyLogTrack",
            "Call DataStore end, saveType: $saveType, time = ${DATE_FORMAT.format(time)}, status: $status")
    }

    @Synchronized
    fun logDataStoreUpdate(status: String?) {
        // Records no phase and leaves dataStoreStart unchanged.
        val time = System.currentTimeMillis()
        Log.i("KeyLogTrack",
            "Call DataStore update, time = ${DATE_FORMAT.format(time)}, status: $status")
    }

    @Synchronized
    fun logAsrStart() {
        // Date.time gives the same epoch milliseconds as currentTimeMillis, and DATE_FORMAT.format
        // accepts both a Date and a number.
        val asrStart = Date()
        aiUnitStart = asrStart.time
        Log.i("KeyLogTrack", "Call ASR start, time = ${DATE_FORMAT.format(asrStart)}")
    }

    @Synchronized
    fun logAsrEnd(status: String?) {
        // No ASR duration is computed here; elapsed time from ASR start is measured only when
        // logAiUnitEnd follows.
        val time = System.currentTimeMillis()
        Log.i("KeyLogTrack", "Call ASR end, time = ${DATE_FORMAT.format(time)}, status: $status")
    }

    fun logExtractStart(filePath: String?) {
        LogUtil.logDebug("KeyLogTrack", "startExtract, extract file path:$filePath")
    }

    fun logCopyStart() {
        Log.i("KeyLogTrack", "Start Copy file")
    }

    fun logCopyEnd(status: String) {
        Log.i("KeyLogTrack", "End copy file, status = $status")
    }

    @Synchronized
    fun logEntityPerson(count: Int) {
        // The three entity methods change only the prefix for SCREENSHOT runs and log the count as
        // given, zero included.
        when (currentTrigger) {
            TriggerType.SCREENSHOT -> {
                Log.i(
                    "KeyLogTrack",
                    "Get screenshot entity person, count = $count",
                )
            }
            else -> {
                Log.i(
                    "KeyLogTrack",
                    "Get entity person, count = $count",
                )
            }
        }
    }

    @Synchronized
    fun logEntityMaster(count: Int) {
        when (currentTrigger) {
            TriggerType.SCREENSHOT -> {
                Log.i(
                    "KeyLogTrack",
                    "Get screenshot entity master, count = $count",
                )
            }
            else -> {
                Log.i(
                    "KeyLogTrack",
                    "Get entity master, count = $count",
                )
            }
        }
    }

    @Synchronized
    fun logEntitySchedule(count: Int) {
        when (currentTrigger) {
            TriggerType.SCREENSHOT -> {
                Log.i(
                    "KeyLogTrack",
                    "Get screenshot entity schedule, count = $count",
                )
            }
            else -> {
                Log.i(
                    "KeyLogTrack",
                    "Get entity schedule, count = $count",
                )
            }
        }
    }
}

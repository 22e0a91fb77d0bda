/*
 * Keeps one set of shared tracking dimensions and sends analytics events that carry them. Callers
 * fill the dimensions through the outer setters; they cover the scene, info source, app component,
 * flags, ids, app version and phase timings. Each nested event class collects its own fields
 * through chained setters. Its track() then copies the current shared values and builds a string
 * map. That map goes through track to sendTrack, which uploads it on an IO coroutine. Each event
 * therefore carries the shared values as they are when it is sent. reset() returns every shared
 * value to empty or zero.
 */
package app.prisavan.tracking

import android.content.ComponentName
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType
import com.oplus.gleanerservice.prisavan.track.InteractionIdManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import statistics.StatisticsUploader

object DSTrack {

    // 通用性维度
    @Volatile
    private var sceneCategory = ""

    @Volatile
    private var infoSrc = ""

    @Volatile
    private var appName = ""

    @Volatile
    private var appPgName = ""

    /**
     * Stays 0 until setAlgoSuccessValue sets it to 1, and reset puts it back to 0; it is sent as
     * the "algo_succ" text.
     */
    @Volatile
    private var algoSuccess = 0

    // Long 为毫秒值
    private var phaseDurations = ConcurrentHashMap<Int, Long>()

    @Volatile
    private var dataId = ""

    @Volatile
    private var recordId = ""

    @Volatile
    private var entryType = ""

    /**
     * Stays empty until setUrlFlag runs, then holds "0" or "1"; the app link and file path flags
     * below follow the same rule.
     */
    @Volatile
    private var isGetUrl = ""

    @Volatile
    private var isGetAppLink = ""

    @Volatile
    private var isGetFilePath = ""

    @Volatile
    private var appVersion = ""

    /**
     * This is the only shared dimension that outside code can read back.
     */
    fun getInfoSrc(): String = infoSrc

    fun setDataId(id: String) {
        dataId = id
    }

    fun setRecordId(recordId: String) {
        this.recordId = recordId
    }

    /**
     * Stores the trigger's value as text, so the event map stays all strings.
     */
    fun setEntryType(triggerType: TriggerType) {
        entryType = triggerType.value.toString()
    }

    fun setAlgoSuccessValue() {
        algoSuccess = 1
    }

    /**
     * This is the public way to send an event with a ready-made map; the map is handed unchanged
     * to sendTrack.
     */
    fun track(eventId: String, map: Map<String, String>) {
        DSTrack.sendTrack(eventId, map)
    }

    /**
     * A null component clears both the package and the class name to empty strings instead of
     * keeping the old values.
     */
    fun setComponent(cn: ComponentName?) {
        appName = cn?.packageName ?: ""
        appPgName = cn?.className ?: ""
    }

    fun recordPhaseDuration(phase: Int, timeMs: Long) {
        // Recording the same phase again overwrites its earlier time. The whole map is later sent
        // as its toString form, such as {1=120, 2=340}, and reset clears it.
        phaseDurations[phase] = timeMs
    }

    fun setAppVersion(versionName: String?) {
        appVersion = versionName ?: ""
    }

    /**
     * Puts trigger types into source groups "1", "2" and "3"; any trigger not listed gets
     * "others".
     */
    fun setInfoSrcByTrigger(triggerType: TriggerType) {
        when (triggerType) {
            TriggerType.AI_KEY_DOUBLE_CLICK,
            TriggerType.MAGIC_KEY,
            TriggerType.THREE_FINGERS_UP,
            TriggerType.CUI,
            TriggerType.AUTO_PAYMENT,
            TriggerType.AUTO_COLLECT ->
                infoSrc = "1"

            TriggerType.BREENO_TOUCH,
            TriggerType.SCREENSHOT,
            TriggerType.SCREENSHOT_LONG,
            TriggerType.SCREENSHOT_AREA ->
                infoSrc = "2"

            TriggerType.VOICE_RECORD,
            TriggerType.AI_KEY_LONG_PRESS ->
                infoSrc = "3"

            else -> {
                infoSrc = "others"
            }
        }
    }

    fun setAppLinkFlag(applink: String?) {
        // Both null and empty input count as not found and give "0".
        isGetAppLink = if (applink.isNullOrEmpty()) "0" else "1"
    }

    fun setFilePathFlag(fliePath: String?) {
        isGetFilePath = if (fliePath.isNullOrEmpty()) "0" else "1"
    }

    fun setUrlFlag(url: String?) {
        isGetUrl = if (url.isNullOrEmpty()) "0" else "1"
    }

    fun setSceneCategory(sceneName: String) {
        // Turns a scene name into a numeric category code, for example "travel_train" gives "6".
        // The three bill scenes share "15", and any unknown name falls back to "1", the same as
        // "common".
        sceneCategory = when (sceneName) {
            "common" -> "1"
            "article_info" -> "2"
            "chat_info" -> "3"
            "travel_common" -> "4"
            "travel_flight" -> "5"
            "travel_train" -> "6"
            "travel_rentcar" -> "7"
            "order_common" -> "8"
            "order_tickets" -> "9"
            "order_groupon" -> "10"
            "order_movie" -> "11"
            "order_hotel" -> "12"
            "order_payment" -> "13"
            "order_cater" -> "14"
            "voice_bill", "auto_bill", "payment_bill" -> "15"
            else -> "1"
        }
    }

    /**
     * Clears the shared state between interactions. Afterwards CollectCapsuleClick sends nothing
     * until setSceneCategory runs again, because it needs a non-empty category.
     */
    fun reset() {
        sceneCategory = ""
        infoSrc = ""
        appName = ""
        appPgName = ""
        algoSuccess = 0
        phaseDurations.clear()
        dataId = ""
        recordId = ""
        entryType = ""
        isGetUrl = ""
        isGetAppLink = ""
        isGetFilePath = ""
        appVersion = ""
    }

    private fun sendTrack(eventId: String, map: Map<String, String>) {
        // If there is no current context, the event is dropped without any log.
        val app = BaseApplication.currentContext ?: return
        // The upload runs on the IO dispatcher, so track returns before the upload is done.
        CoroutineScope(Dispatchers.IO).launch {
            // Any exception thrown by the upload is caught here, and only its message is logged.
            runCatching {
                StatisticsUploader.upload(
                    app,
                    "YOUR_APP_ID",
                    "2014101",
                    eventId,
                    map,
                )
            }.onFailure { e ->
                LogUtil.logErrorDetail(TAG, "track error, ${e.message}")
            }
        }
    }

    // 通用点击漏斗 - 胶囊卡片点击事件
    class CardClick {
        /**
         * Every field starts empty, so a code whose setter was never called is sent as an empty
         * string.
         */
        private var pgCat = ""
        private var clickPos = ""
        private var cardType = ""
        private var infoSrc = ""
        private var redirectPg = ""
        private var returnResult = ""
        private var appName = ""
        private var appPgName = ""

        fun setClickPos1() = apply { clickPos = "1" }
        fun setClickPos2() = apply { clickPos = "2" }

        /**
         * The default 0 gives "1" and 1 gives "12". Null or any other value leaves apply early, so
         * cardType keeps whatever it held before.
         */
        fun setCardTypeByCode(type: Int? = 0) = apply {
            cardType =
                when (type) {
                    0 -> "1"
                    1 -> "12"
                    else -> return@apply
                }
        }

        fun setCardType10() = apply { cardType = "10" }
        fun setCardType11() = apply { cardType = "11" }
        fun setCardType16() = apply { cardType = "16" }

        fun setRedirectPg1() = apply { redirectPg = "1" }
        fun setRedirectPg2() = apply { redirectPg = "2" }
        fun setRedirectPg4() = apply { redirectPg = "4" }
        fun setRedirectPg5() = apply { redirectPg = "5" }

        fun setReturnResult1() = apply { returnResult = "1" }
        fun setReturnResult2() = apply { returnResult = "2" }
        fun setReturnResult3() = apply { returnResult = "3" }
        fun setReturnResult4() = apply { returnResult = "4" }

        fun track() {
            // The shared dimensions are read when track() is called, not when the builder is made,
            // so they show the singleton's state at send time.
            infoSrc = DSTrack.infoSrc
            pgCat = sceneCategory
            appName = DSTrack.appName
            appPgName = DSTrack.appPgName
            DSTrack.track(
                "memo_clip_fluid_card_click",
                mapOf(
                    "click_pos" to clickPos,                            // 点击位置
                    "pg_cat" to pgCat,                                  // 漏斗来源
                    "app_name" to appName,                              // 获取胶囊根页到包名
                    "app_pg_name" to appPgName,                         // 获取胶囊根页到activity名
                    "card_type" to cardType,                            // 卡片样式
                    "info_src" to infoSrc,
                    "redirect_pg" to redirectPg,
                    "return_result" to returnResult,
                    "uni_id" to InteractionIdManager.getId(),
                    "data_id" to dataId
                )
            )
        }
    }

    // 通用点击漏斗 -  服务卡片曝光
    class ServiceCardExposure {
        /**
         * Unlike CardClick, this exposure event also sends the phase timing map.
         */
        private var cardType = ""
        private var infoSrc = ""
        private var appName = ""
        private var appPgName = ""
        private var pgCat = ""

        fun setCardType1() = apply { cardType = "1" }
        fun setCardType11() = apply { cardType = "11" }
        fun setCardType12() = apply { cardType = "12" }
        /**
         * Takes any code as given, for card styles that have no fixed setter.
         */
        fun setCardType(type: String) = apply { cardType = type }  // 多种卡片样式
        fun setCardType16() = apply { cardType = "16" }

        fun track() {
            infoSrc = DSTrack.infoSrc
            appName = DSTrack.appName
            appPgName = DSTrack.appPgName
            pgCat = sceneCategory
            DSTrack.track(
                "memo_clip_fluid_service_card_exp",
                mapOf(
                    "card_type" to cardType,                            // 卡片样式
                    "app_name" to appName,                              // 获取胶囊根页到包名
                    "app_pg_name" to appPgName,                         // 获取胶囊根页到activity名
                    "info_src" to infoSrc,                              // 评估下胶囊信息来源
                    "pg_cat" to pgCat,                                  // 漏斗来源
                    "uni_id" to InteractionIdManager.getId(),
                    "dur_phase_ms" to phaseDurations.toString(),
                    "data_id" to dataId
                )
            )
        }
    }

    // 微笔记流体胶囊 -  流体胶囊曝光
    class FluidCapsuleExposure {
        /**
         * State codes: "1" started, "2" done, "3" cancelled. Success and partial success both use
         * "2" and differ only in failReason, "1" or "3".
         */
        private var fluidState = ""
        private var failReason = ""
        private var pgCat = ""
        private var appName = ""
        private var appPgName = ""
        /**
         * dur_ms is measured from this value. If setStartTime is never called it stays 0, and the
         * duration equals the current clock time in milliseconds.
         */
        private var startTime: Long = 0

        fun setStarted() = apply {
            fluidState = "1"
            failReason = ""
        }

        fun setPartialSuccess() = apply {
            fluidState = "2"
            failReason = "3"
        }

        fun setSuccess() = apply {
            fluidState = "2"
            failReason = "1"
        }

        fun setCancelled() = apply {
            fluidState = "3"
            failReason = ""
        }

        fun setStartTime(time: Long) = apply {
            startTime = time
        }

        fun track() {
            pgCat = sceneCategory
            appName = DSTrack.appName
            appPgName = DSTrack.appPgName
            // For example, with startTime 1000 and the clock at 1450, this gives "450".
            val duration = (System.currentTimeMillis() - startTime).toString()

            // This is the widest event and carries almost every shared dimension, including the
            // flags, ids and app version.
            DSTrack.track(
                "memo_clip_fluid_capsule_exp",
                mapOf(
                    "fluid_state" to fluidState,                        // 胶囊状态，触发成功失败，用来统计总数
                    "pg_cat" to pgCat,                                  // 漏斗来源
                    "app_name" to appName,                              // 获取胶囊根页到包名
                    "app_pg_name" to appPgName,                         // 获取胶囊根页到activity
                    "fail_resn" to failReason,                          // 未弹出胶囊的原因
                    "dur_ms" to duration,
                    "uni_id" to InteractionIdManager.getId(),
                    "algo_succ" to algoSuccess.toString(),
                    "dur_phase_ms" to phaseDurations.toString(),
                    "data_id" to dataId,
                    "entry_type" to entryType,
                    "is_get_url" to isGetUrl,
                    "is_get_app_link" to isGetAppLink,
                    "is_get_file_path" to isGetFilePath,
                    "record_id" to recordId,
                    "memo_app_version" to appVersion
                )
            )
        }
    }

    // 微笔记流体胶囊 - 流体胶囊点击事件
    class CollectCapsuleClick {
        private var pgCat = ""
        private var appName = ""
        private var appPgName = ""

        fun track() {
            pgCat = sceneCategory
            // An empty category, meaning setSceneCategory was not called since the last reset,
            // makes this event log a warning and send nothing.
            if (pgCat.isEmpty()) {
                LogUtil.logWarn(TAG, "CollectCapsuleClick, not support or failure scene.")
                return
            }
            appName = DSTrack.appName
            appPgName = DSTrack.appPgName
            DSTrack.track(
                "memo_clip_fluid_capsule_click",
                mapOf(
                    "pg_cat" to pgCat,                                  // 漏斗来源
                    "app_name" to appName,                              // 获取胶囊根页到包名
                    "app_pg_name" to appPgName,                           // 获取胶囊根页到activity
                    "uni_id" to InteractionIdManager.getId(),
                    "data_id" to dataId,
                    "record_id" to recordId
                )
            )
        }
    }

    /**
     * Log tag used for the upload error log and the click warning.
     */
    private const val TAG = "DSTrack"
}

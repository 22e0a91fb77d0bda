/*
 * Sends voice memo statistics events: each tracking call builds a map of string parameters and
 * passes it, under a fixed event name, to DCSStatisticsUtil.track on a new IO coroutine, so the
 * caller returns before anything is sent. trackStartVoice reports a recording in a single call.
 * VoicePermission and MagicKeyClickAction are builders: callers chain mark and set calls to fill
 * fields, then call track. MagicKeyClickAction.track clears and refreshes the InteractionIdManager
 * id before sending, and trackStartVoice only reads that id. When the context is null, an error is
 * logged and no event is sent.
 */
package com.oplus.gleanerservice.prisavan.track

import android.app.KeyguardManager
import android.content.Context
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import com.coloros.commons.utils.DCSStatisticsUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 语音速记相关的埋点
 */
object VoicePrisaVanTrack {
    /**
     * 语音速记开始，记录开始录制。统计时长、是否识别成功、识别结果是否有效
     */
    fun trackStartVoice(
        context: Context?, recordId: String, durMs: Long, asrSucceed: Boolean, asrNotEmpty: Boolean
    ) {
        // The scope is created for this one call and belongs to no lifecycle, so the event is sent
        // in the background and nothing is returned to the caller.
        CoroutineScope(Dispatchers.IO).launch {
            if (context == null) {
                LogUtil.logErrorDetail("VoicePrisaVanTrack", "track, context is null")
                return@launch
            }

            val params = hashMapOf<String, String>()
            // The id is only read here and never refreshed, so this event carries whatever id the
            // last MagicKeyClickAction.track set.
            params["uni_id"] = InteractionIdManager.getId()
            params["record_id"] = recordId
            params["dur_ms"] = durMs.toString()
            // Booleans are sent as "1" or "0". For example, asrSucceed true and asrNotEmpty false
            // give asr_succ "1" and asr_result "0".
            params["asr_succ"] = if (asrSucceed) "1" else "0"
            params["asr_result"] = if (asrNotEmpty) "1" else "0"

            LogUtil.logDebug(
                "VoicePrisaVanTrack", "trackStartVoice, uniId: ${InteractionIdManager.getId()}  " +
                        "recordId: $recordId durMs: $durMs"
            )
            DCSStatisticsUtil.track(context, "memo_voice_start", params)
        }
    }

    /**
     * 埋点-语音速记授权
     * type: 1，展示
     * type: 2，click
     */
    class VoicePermission {
        /**
         * 1 selects the exposure event and 2 the click event; any other value is only logged.
         * Because it defaults to 1, calling track without a mark call sends an exposure.
         */
        var type = 1

        fun markExposure(): VoicePermission {
            type = 1
            return this
        }

        fun markClick(): VoicePermission {
            type = 2
            return this
        }

        fun track(context: Context?, permType: String) {
            val currentType = type
            CoroutineScope(Dispatchers.IO).launch {
                if (context == null) {
                    LogUtil.logErrorDetail("VoicePrisaVanTrack", "track, context is null")
                    return@launch
                }

                val params = hashMapOf<String, String>()
                params["perm_type"] = permType
                // name is always "1", whatever permType is.
                params["name"] = "1"
                LogUtil.logDebug(
                    "VoicePrisaVanTrack",
                    "permType: $permType  " + "name: $permType"
                )
                // type is read when track() is called, so a mark call made just after track()
                // does not change which event is sent.
                when (currentType) {
                    1 -> {
                        DCSStatisticsUtil.track(context, "memo_clip_perm_exp", params)
                    }

                    2 -> {
                        DCSStatisticsUtil.track(context, "memo_clip_perm_click", params)
                    }

                    else -> LogUtil.logDebug("VoicePrisaVanTrack", "track unknow type")
                }
            }
        }
    }

    /**
     * 魔法key点击
     * 点击了魔法key
     */
    class MagicKeyClickAction {

        /**
         * Starts as "3". Either turn mark changes it to "2"; the wakeup marks leave it unchanged.
         */
        private var actionType = "3"
        /**
         * Overwritten by resolveSceneName on every track, so any earlier value is discarded.
         */
        private var sceneName = ""

        // 唤醒成功，1
        // 唤醒失败，0或-1
        private var wakeupSucc = ""
        /**
         * Stays empty unless a turn mark is called. The success mark clears turnFailReason, and
         * the other mark sets it to "0".
         */
        private var turnSucc = ""
        /**
         * Nullable because the setter accepts null; track sends null as an empty string.
         */
        private var appName: String? = ""
        private var packageName: String? = ""
        private var wakeupFailReason = ""
        private var turnFailReason = ""

        fun markWakeupSucceeded(): MagicKeyClickAction {
            this.wakeupSucc = "1"
            return this
        }

        /**
         * Skipped sends wakeup_succ "0" with reason "3", and failed sends "-1" with reason "2".
         */
        fun markWakeupSkipped(): MagicKeyClickAction {
            this.wakeupSucc = "0"
            this.wakeupFailReason = "3"
            return this
        }

        fun markWakeupFailed(): MagicKeyClickAction {
            this.wakeupSucc = "-1"
            this.wakeupFailReason = "2"
            return this
        }

        fun markTurnSucceeded(): MagicKeyClickAction {
            this.turnSucc = "1"
            this.turnFailReason = ""
            this.actionType = "2"
            return this
        }

        fun markTurnNotSucceeded(): MagicKeyClickAction {
            this.turnSucc = "0"
            this.turnFailReason = "0"
            this.actionType = "2"
            return this
        }

        fun setAppName(appName: String?): MagicKeyClickAction {
            this.appName = appName
            return this
        }

        fun setPackageName(packageName: String?): MagicKeyClickAction {
            this.packageName = packageName
            return this
        }

        /**
         * Returns "1" when the keyguard is locked and "" otherwise. It uses
         * BaseApplication.currentContext, not the context passed to track. Since track calls it
         * inside the coroutine, it reflects the lock state when the event is built.
         */
        fun resolveSceneName(): String {
            sceneName = ""
            val isLocked =
                (BaseApplication.currentContext?.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
            if (isLocked) {
                sceneName = "1"
            }

            return sceneName
        }

        fun track(context: Context?) {
            // 收敛埋点，保证同一次行为属于一个uniId
            InteractionIdManager.clearId()
            // These calls run synchronously before the launch, so the new id is in place when the
            // coroutine reads it, and a later trackStartVoice reads the same id.
            InteractionIdManager.refreshId()
            // Unlike VoicePermission, the fields are read only inside the coroutine, so mark or
            // set calls made after track can still change what is sent.
            CoroutineScope(Dispatchers.IO).launch {
                if (context == null) {
                    LogUtil.logErrorDetail("VoicePrisaVanTrack", "track, context is null")
                    return@launch
                }

                val params = hashMapOf<String, String>()

                params["uni_id"] = InteractionIdManager.getId()
                params["action_type"] = actionType
                // This also resets the sceneName field, which the debug log below prints.
                params["scene_name"] = this@MagicKeyClickAction.resolveSceneName()
                params["app_name"] = appName ?: ""
                params["app_pg_name"] = packageName ?: ""

                params["wakeup_succ"] = wakeupSucc
                params["wakeup_fail_resn"] = wakeupFailReason

                params["turn_succ"] = turnSucc
                params["turn_fail_resn"] = turnFailReason

                LogUtil.logDebug(
                    "VoicePrisaVanTrack", """
                uniId = ${InteractionIdManager.getId()}
                actionType = $actionType
                sceneName = $sceneName
                appName = $appName
                packageName = $packageName
                wakeUp = $wakeupSucc
                wakeUpFail = $wakeupFailReason
                turnOn = $turnSucc
                turnOnFail = $turnFailReason
            """.trimIndent()
                )
                DCSStatisticsUtil.track(context, "memo_clip_click_action", params)
            }
        }
    }
}

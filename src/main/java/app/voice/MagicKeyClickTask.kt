/*
 * Tells a single magic-key press from a double press using a 300 ms window on a main-looper
 * handler. A single press starts a separate CommonCollectTask; a double press launches the AI
 * memory activity when the screen is unlocked. Either way the task finishes 600 ms later, and
 * finishing cancels any still-pending callbacks.
 */
package app.voice

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import ai.memory.AiMemoryChecker
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType
import com.oplus.gleanerservice.prisavan.track.VoicePrisaVanTrack
import collect.CollectServiceTaskManager
import datacollect2.DataCollectManager

class MagicKeyClickTask(
    context: Context,
    serviceHash: Int,
    startId: Int,
    intent: Intent
) : BaseCollectTask(context, serviceHash, startId, intent) {

    companion object {
        private const val TAG = "MagicKeyClickTask"
    }

    /**
     * Main-looper handler holding both the pending single-press callback and the scheduled finish;
     * finishTask clears everything posted on it.
     */
    private val handler = Handler(Looper.getMainLooper())

    override suspend fun execute(startId: Int, intent: Intent) {
        super.execute(startId, intent)
        onClickMagicKey(startId)
    }

    override fun isExpired(): Boolean {
        // 5000 ms on elapsed realtime, far shorter than CommonCollectTask's three minutes.
        return SystemClock.elapsedRealtime() - startTime > 5000L
    }

    override fun finishTask() {
        handler.removeCallbacksAndMessages(null)
        super.finishTask()
    }

    private fun openAiMemory() {
        LogUtil.logDebug(TAG, "goAiMemory")
        try {
            // When the checker returns true, the introduction guide is opened instead and the
            // provider call is skipped, with no tracking event.
            if (AiMemoryChecker.isIntroductionDisabled(context)) {
                DataCollectManager.getInstance().openIntroduceGuide(
                    this.context,
                    TriggerType.UNKNOWN
                )
                return
            }
            val sAuthority = Uri.parse(
                "content://" +
                        "com.oplus.gesture.actionbuttonkey." +
                        "ActionRemoteStartContentProvider" + "/"
            )
            val bundle = Bundle()
            bundle.putString("pkgName", "com.oplus.aimemory")
            bundle.putString("className", "com.oplus.aimemory.MainActivity")
            // Asks the remote provider to start the activity named in the bundle; reaching the
            // next line without an exception is tracked as success.
            context.contentResolver.call(sAuthority, "onRemoteStart", "", bundle)
            VoicePrisaVanTrack.MagicKeyClickAction().markTurnSucceeded().track(context)
        } catch (e: Throwable) {
            LogUtil.logErrorDetail(TAG, "goAiMemory fail: ${e.message}")
            VoicePrisaVanTrack.MagicKeyClickAction().markTurnNotSucceeded().track(context)
        }
    }

    private var lastClickTime: Long = 0

    /**
     * Set when a press is resolved and never cleared here, so this task ignores further presses
     * until it is removed.
     */
    private var clickInProgress: Boolean = false
    private fun onClickMagicKey(startId: Int) {
        if (clickInProgress) {
            LogUtil.logWarn(TAG, "onClickMagicKey, ignored click, lastClick:$lastClickTime, startId:$startId")
            return
        }
        LogUtil.logDebug(TAG, "onClickMagicKey, lastClick:$lastClickTime, startId:$startId")
        val currentClickTime = System.currentTimeMillis()
        // A second click within the interval counts as a double click.
        if (currentClickTime - lastClickTime < 300L) {
            handler.removeCallbacksAndMessages(null)
            onTriggerClick(startId, true)
        } else {
            handler.postDelayed({ onTriggerClick(startId, false) }, 300L)
        }
        lastClickTime = currentClickTime
    }

    private fun onTriggerClick(startId: Int, isDoubleClick: Boolean) {
        LogUtil.logDebug(TAG, "onTriggerClick, startId: $startId, isDoubleClick:$isDoubleClick")

        clickInProgress = true
        if (isDoubleClick) {
            val keyguardManager = BaseApplication.currentContext?.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            if (!keyguardManager.isKeyguardLocked) {
                openAiMemory()
            } else {
                LogUtil.logErrorDetail(TAG, "Lock screen mode is not supported goAiMemory")
            }
        } else {
            val task = CommonCollectTask(context, serviceHash, startId, intent)
            CollectServiceTaskManager.addTask(task)
        }
        scheduleFinish()
    }

    private fun scheduleFinish() {
        handler.postDelayed({ this@MagicKeyClickTask.finishTask() }, 600L)
    }

}

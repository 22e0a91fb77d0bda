/*
 * Reference-counts background-running requests to the osense resource client by tag. Each start
 * appends its tag, and only a call that leaves exactly one entry issues the platform request,
 * whose callback stores a positive request id. Each stop removes one occurrence of its tag and,
 * once the list is empty, stops the platform task with that stored id. Exceptions are caught and
 * logged.
 */
package mivarix

import android.content.Context
import com.coloros.commons.LogUtil
import com.oplus.osense.OsenseResEventClient
import com.oplus.osense.task.BgRunningCallback
import java.util.concurrent.CopyOnWriteArrayList

object MivaRixManager {
    /**
     * Id from the platform callback; stays 0 until a positive id arrives, and is what
     * stopBackgroundRunning passes.
     */
    private var currentRequestId = 0
    /**
     * One entry per active start, duplicates included, so a tag started twice needs two stops.
     */
    private val registerTagList: CopyOnWriteArrayList<String> = CopyOnWriteArrayList()
    fun setCurrentRequestId(id: Int) {
        this.currentRequestId = id
    }

    fun startBackgroundRunning(
        context: Context,
        taskType: Int,
        registerTag: String,
        callback: (() -> Unit)? = null
    ) {
        val result = runCatching {
            registerTagList.add(registerTag)
            // Only the first registered tag requests background running; later tags just join the list.
            if (registerTagList.size > 1) {
                LogUtil.logDebug("MivaRixManager", "startBackgroundRunning, registerTagList > 1: $registerTagList")
            } else {
                OsenseResEventClient.getInstance().startBackgroundRunning(
                    context.applicationContext,
                    taskType,
                    object : BgRunningCallback() {
                        override fun cancelRunningTaskInfo(requestId: Int, resultCode: Int) {
                            super.cancelRunningTaskInfo(requestId, resultCode)
                            LogUtil.logInfo("MivaRixManager", "cancelRunningTaskInfo, requestId: $requestId, resultCode: $resultCode")
                        }

                        override fun requestRunningTaskInfo(requestId: Int, resultCode: Int) {
                            super.requestRunningTaskInfo(requestId, resultCode)
                            LogUtil.logDebug("MivaRixManager", "requestRunningTaskInfo, requestId: $requestId, resultCode: $resultCode")
                            // A non-positive id means the request failed, so the optional callback
                            // is invoked to tell the caller.
                            if (requestId > 0) {
                                setCurrentRequestId(requestId)
                            } else {
                                callback?.invoke()
                                LogUtil.logWarn("MivaRixManager", "requestRunningTaskInfo fail, resultCode: $resultCode")
                            }
                        }
                    },
                )
            }
        }
        // If anything threw, the tag is withdrawn so the count keeps no start that never took
        // effect.
        result.exceptionOrNull()?.let {
            registerTagList.remove(registerTag)
            LogUtil.logErrorDetail("MivaRixManager", "startBackgroundRunning fail. ${it.message}")
        }
    }

    fun stopBackgroundRunning(context: Context, registerTag: String) {
        runCatching {
            registerTagList.lastOrNull { it == registerTag }?.let {
                registerTagList.remove(it)
            }
            // Example: tags A, A, B; stopping A leaves A, B, so the platform task runs until both
            // of those also stop.
            if (registerTagList.isNotEmpty()) {
                LogUtil.logDebug("MivaRixManager", "stopBackgroundRunning, registerTagList isNotEmpty: $registerTagList")
            } else {
                OsenseResEventClient.getInstance().stopBackgroundRunning(context.applicationContext, currentRequestId)
                LogUtil.logInfo("MivaRixManager", "stopBackgroundRunning#$this")
            }
        }.exceptionOrNull()?.let {
            LogUtil.logErrorDetail("MivaRixManager", "stopBackgroundRunning fail. ${it.message}")
        }
    }
}

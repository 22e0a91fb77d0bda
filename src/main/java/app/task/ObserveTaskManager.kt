/*
 * Starts and stops observe tasks for clients by turning a request Bundle into work for
 * ObserveWorkService. startTask settles on a task key and returns it at once. The rest of the work
 * runs on an IO coroutine: isAiWatchEnabled decides whether the type may run, then a preprocessor
 * chosen by type reports back through TaskCallback. A status of 0 binds and starts the service
 * with the resulting task info, and any other status is sent back to the client's Messenger. Every
 * start outcome is also sent to ObserveTracker, using component data from the task info or from
 * the bundle. A single instance holds the application context and one ServiceConnection, and it
 * must be created by a first getOrCreate call that passes a context.
 */
package app.task

import android.annotation.SuppressLint
import android.app.ForegroundServiceStartNotAllowedException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.Messenger
import app.launch.DeviceInfo
import app.launch.KeyLogTrack
import app.launch.ObserveCommonUtils
import app.launch.ObserveLog
import app.observe.config.ConfigInfoManager
import app.observe.config.ObserveConfigManager
import app.observe.status.ObserveStartStatus
import app.observe.status.ObserveType
import od.ObserveTracker
import od.StartTrackData
import app.pickupcode.PickupCodePreProcessor
import app.taxi.TTTaxiHelper
import app.taxi.TaxiPreProcessor
import com.coloros.commons.ScreenUtil
import com.coloros.commons.SystemUtils
import com.oplus.ixvitor.impl.pickupcode.PickupCodeTaskInfo
import com.oplus.ixvitor.impl.tttaxi.TTTaxiTaskInfo
import com.oplus.ixvitor.service.ObserveWorkService
import ixvitor.task.ObserveManager
import com.oplus.ixvitor.task.TaskInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Use to start or stop task
 */
class ObserveTaskManager private constructor(private val context: Context) {
    /**
     * The same connection object is passed to every bindService call from startTask; its callbacks
     * only log and the binder is never used.
     */
    private val connection = ServiceConnectionImpl()

    /**
     * Tries a foreground start first and tags the intent with serviceLaunchType 0. If the platform
     * refuses a foreground start, it retries as a plain start with serviceLaunchType 1, so the
     * service can tell which path launched it. Any other failure, or a failure of the fallback, is
     * logged and swallowed, so callers never see an exception.
     */
    private fun startServiceSafely(intent: Intent) {
        try {
            ObserveLog.d(TAG, "doStartService: start foreground service")
            intent.putExtra("serviceLaunchType", 0)
            context.startForegroundService(intent)
        } catch (e: ForegroundServiceStartNotAllowedException) {
            ObserveLog.d(TAG, "doStartService: start service : msg = ${e.message}")
            intent.putExtra("serviceLaunchType", 1)
            try {
                context.startService(intent)
            } catch (err: Throwable) {
                ObserveLog.eWithThrowable(TAG, "doStartService: startService denied in background: ${err.message}", err)
            }

        } catch (e: Throwable) {
            ObserveLog.eWithThrowable(TAG, "doStartService: startForegroundService denied: ${e.message}", e)
        }
    }

    private class ServiceConnectionImpl : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            ObserveLog.d(TAG, "onServiceConnected")
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            ObserveLog.d(TAG, "onServiceDisconnected")
        }
    }

    /**
     * start task
     * @param bundle Contains the parameters passed from the client.
     * @return taskKey : Unique ID that identifies this task.
     */
    @SuppressLint("MissingPermission")
    fun startTask(bundle: Bundle) : String {
        // A missing observeType becomes an empty string, which matches neither dedicated
        // preprocessor and so goes to ObserveManager.createTaskHandler.
        val type = bundle.getString("observeType", "")
        // A non-empty taskKey from the client is kept, otherwise a new one is generated; this key
        // is what startTask returns.
        val taskKey = ensureTaskKey(bundle.getString("taskKey"))

        KeyLogTrack.startTask(type, taskKey)

        // Because checking and preprocessing happen on this coroutine, the returned key says
        // nothing about success; the outcome reaches the client only through the Messenger or the
        // service.
        CoroutineScope(Dispatchers.IO).launch {
            // check supported
            val isEnabled = isAiWatchEnabled(type)
            // When the type is not enabled, the failure is tracked and reported to the client with
            // code 10, and no preprocessor or service is touched.
            if (!isEnabled) {
                // tracking
                trackResult(taskKey, type, 10, bundle, null)

                // send failed result
                val messenger = bundle.getParcelable("messenger", Messenger::class.java)
                if (messenger != null) {
                    ObserveCommonUtils.sendTaskStopped(messenger, 10, taskKey)
                }
                return@launch
            }

            // Pickup-code and taxi types get their own preprocessors, and every other type gets a
            // handler from ObserveManager; all of them must offer prepare and doProcess.
            val preprocessor = if (type == ObserveType.TYPE_PICKUP_CODE.value) {
                PickupCodePreProcessor(context, taskKey)
            } else if (type == ObserveType.TYPE_TEAM_TALK_TAXI.value) {
                TaxiPreProcessor(context, taskKey)
            } else {
                ObserveManager.createTaskHandler(context, type, taskKey)
            }
            ObserveLog.i(TAG, "preprocessor = $preprocessor")
            preprocessor.prepare(type)
            preprocessor.doProcess(bundle, object : TaskCallback {
                override fun onTaskResult(result: ObserveStartStatus) {
                    ObserveLog.d(TAG, "start task callback $result")

                    trackResult(taskKey, type, result.status, bundle, result)

                    // Only status 0 counts as success; the service then receives method
                    // "startTask" together with the task info built by the preprocessor.
                    if (result.status == 0) {
                        KeyLogTrack.endPreprocess(result.taskKey)
                        val intent = Intent(context, ObserveWorkService::class.java)
                        intent.putExtra("method", "startTask")
                        intent.putExtra("task_info", result.taskInfo)
                        // BIND_AUTO_CREATE creates the service if it is not running, and the start
                        // call that follows delivers this intent with its extras.
                        context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
                        startServiceSafely(intent)
                    } else {
                        // The failure path sends result.errorCode and the key reported in the
                        // result, not the status value used for tracking.
                        val messenger = bundle.getParcelable("messenger", Messenger::class.java)
                        if (messenger != null) {
                            ObserveCommonUtils.sendTaskStopped(messenger, result.errorCode, result.taskKey)
                        }
                    }
                }

                // A cancelled preprocessing step becomes the same "stopTask" request that stopTask
                // sends for a client.
                override fun onTaskCancelled(taskKey: String) {
                     // stop task
                    val intent = Intent(context, ObserveWorkService::class.java)
                    intent.putExtra("method", "stopTask")
                    intent.putExtra("taskKey", taskKey)
                    startServiceSafely(intent)
                }
            })
        }

        return taskKey
    }

    /**
     * stop task
     * @param bundle Contains the parameters passed from the client.
     */
    fun stopTask(bundle: Bundle) {
        val taskKey = bundle.getString("taskKey")
        // Without a taskKey there is no task to address, so the request is only logged and
        // dropped.
        if (taskKey != null) {
            val intent = Intent(context, ObserveWorkService::class.java)
            intent.putExtra("method", "stopTask")
            intent.putExtra("taskKey", taskKey)
            startServiceSafely(intent)

        } else {
            ObserveLog.w(TAG, "stop task but not have taskKey")
        }
    }

    /**
     * Called when a task is bound; currently does nothing.
     */
    fun onTaskBound(taskKey: String) {
    }

    /**
     * Called when a task is unbound; currently does nothing.
     */
    fun onTaskUnbound(taskKey: String) {
    }

    /**
     * Status 0 is success. For example, status 10 gives isSuccess false, so the data comes from
     * the bundle's targetComponent. Tracking is skipped entirely when neither source yields a
     * component.
     */
    private fun trackResult(taskKey: String, type: String, status: Int, bundle: Bundle, observeStartStatus: ObserveStartStatus?) {
        val isSuccess = status == 0
        val trackData = buildTrackDataForResult(isSuccess, observeStartStatus, bundle)
        if (trackData == null) {
            ObserveLog.w(TAG, "trackInfo: trackData is null, skip tracking.")
            return
        }
        sendTrackData(context, taskKey, type, isSuccess, status, trackData)
    }

    companion object {
        private const val TAG = "ObserveTaskManager"

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: ObserveTaskManager? = null

        /**
         * Double-checked locking on the companion. The first call must supply a context, and only
         * its application context is kept. Later calls may pass nothing. Calling with no context
         * before any instance exists throws IllegalStateException through error().
         */
        fun getOrCreate(context: Context? = null): ObserveTaskManager {
            return instance ?: synchronized(this) {
                instance ?: (context?.applicationContext ?: error("Context required for first-time initialization"))
                    .let {
                        ObserveTaskManager(it).also { instance = it }
                    }
            }
        }

        /**
         * Task info is used only on success. On failure, or on success without task info, the data
         * is built from the bundle instead.
         */
        private fun buildTrackDataForResult(isSuccess: Boolean, observeStartStatus: ObserveStartStatus?, bundle: Bundle): StartTrackData? {
            val taskInfo = if (isSuccess) observeStartStatus?.taskInfo else null
            return if (taskInfo != null) buildTrackDataFromTask(taskInfo, bundle) else parseTargetComponent(bundle)
        }

        /**
         * Returns null when the bundle has no targetComponent; label, app ID and URL are optional
         * bundle strings and may be null.
         */
        private fun parseTargetComponent(bundle: Bundle): StartTrackData? {
            val components = bundle.getParcelable("targetComponent", ComponentName::class.java)
                ?: return null
            return StartTrackData(
                packageName = components.packageName,
                className = components.className,
                label = bundle.getString("targetLabel"),
                appId = bundle.getString("targetAppId"),
                url = bundle.getString("targetUrl")
            )
        }

        /**
         * If the task info has no target component, no data is built even when the bundle carries
         * one. Pickup-code tasks report only the "path" query parameter of their URL. Taxi tasks
         * report a label derived from the URL and a URL resolved by TTTaxiHelper. Other task types
         * take label, app ID and URL from the bundle.
         */
        private fun buildTrackDataFromTask(taskInfo: TaskInfo, bundle: Bundle): StartTrackData? {
            val component = taskInfo.targetComponent ?: return null
            return when (taskInfo) {
                is PickupCodeTaskInfo -> StartTrackData(
                    packageName = component.packageName,
                    className = component.className,
                    label = taskInfo.label,
                    appId = taskInfo.appId,
                    url = extractPathParam(taskInfo.targetUrl)
                )
                is TTTaxiTaskInfo -> StartTrackData(
                    packageName = component.packageName,
                    className = component.className,
                    label = resolveAppName(taskInfo.targetUrl),
                    appId = taskInfo.appId,
                    url = TTTaxiHelper.resolveUrl(taskInfo.targetUrl)
                )
                else -> StartTrackData(
                    packageName = component.packageName,
                    className = component.className,
                    label = bundle.getString("targetLabel"),
                    appId = bundle.getString("targetAppId"),
                    url = bundle.getString("targetUrl")
                )
            }
        }

        private fun extractPathParam(url: String?): String? {
            if (url.isNullOrEmpty()) return null
            return try {
                Uri.parse(url).getQueryParameter("path")
            } catch (e: Exception) {
                ObserveLog.e(TAG, "Failed to extract path from url: $url, error: ${e.message}")
                null
            }
        }

        private fun ensureTaskKey(taskKey: String?) : String{
            val result = if (!taskKey.isNullOrEmpty()) {
                // use taskKey from bundle
                ObserveLog.d(TAG, "Use taskKey from bundle")
                taskKey
            } else {
                // generate new taskKey
                ObserveLog.d(TAG, "Generate taskKey by observe task!")
                ObserveCommonUtils.generateTaskKey()
            }
            return result
        }

        /**
         * Matches the URL case-insensitively against two hosts and returns a fixed label for each;
         * a null, empty or unmatched URL gives an empty string, never null.
         */
        private fun resolveAppName(url: String?): String {
            val appName = when {
                url.isNullOrEmpty() -> ""
                url.contains("amap.com", ignoreCase = true) -> "高德打车"
                url.contains("xiaojukeji.com", ignoreCase = true) -> "滴滴打车"
                else -> ""
            }
            return appName
        }

        /**
         * The checks run in order and stop at the first decisive one, so a true
         * ObserveManager.isEnabled() skips all the rest. Otherwise the type must be supported by
         * config, the strengthen switch must be on, the brand and OS checks must pass, and the
         * device must not be a tablet. Unfolded foldables and flip devices also need the per-type
         * USE_FOLD setting. The final answer is the per-type observe toggle.
         */
        private suspend fun isAiWatchEnabled(type: String): Boolean {
            val isIxviTorEnabled = ObserveManager.isEnabled()
            if (isIxviTorEnabled) {
                return true
            }
            val isSupportWatch = ConfigInfoManager.isSupportWatch(type)
            if (!isSupportWatch) {
                ObserveLog.w(
                    TAG,
                    "isAiWatchEnabled: isSupportWatch = false, skip checking isObserveEnabled"
                )
                return false
            }
            // Check if strengthen switch is enabled
            val strengthenSwitch =
                SystemUtils.getStrengthenSwitchState(getOrCreate().context)
            if (!strengthenSwitch) {
                ObserveLog.w(
                    TAG,
                    "strengthenSwitch closed , not support watch"
                )
                return false
            }
            if (!DeviceInfo.isOppoFamily()) {
                ObserveLog.w(TAG, "no supported brand")
                return false
            }

            if (DeviceInfo.isLightOs()) {
                ObserveLog.w(TAG, "is light os, not support watch")
                return false
            }

            // Check if device is tablet
            if (ScreenUtil.isTabletDevice(getOrCreate().context)) {
                ObserveLog.w(
                    TAG,
                    "isTabletDevice , not support watch"
                )
                return false
            }

            // Check if device is unfolded foldable or flipped
            if (ScreenUtil.isFoldDeviceUnfolded(getOrCreate().context) || ScreenUtil.isFlipDevice(getOrCreate().context)) {
                // Check if USE_FOLD switch is enabled
                val isUseFoldEnabled =
                    ObserveConfigManager.isObserveUseFoldEnabled(type)
                if (!isUseFoldEnabled) {
                    ObserveLog.w(
                        TAG,
                        "isFoldDevice && useFold=false , not support watch"
                    )
                    return false
                } else {
                    ObserveLog.i(
                        TAG,
                        "isFoldDevice but useFold=true , allow watch"
                    )
                }
            }

            val isObserveEnabled = ObserveConfigManager.isObserveToggleEnabled(type)
            ObserveLog.i(TAG, "isAiWatchEnabled: isSupportWatch = $isSupportWatch, isObserveEnabled = $isObserveEnabled")
            return isObserveEnabled

        }

        /**
         * The status string is "0" on success and "1" on failure; the numeric code is passed only
         * on failure and is null otherwise.
         */
        private fun sendTrackData(
            context: Context,
            taskKey: String,
            type: String,
            isSuccess: Boolean,
            result: Int,
            trackData: StartTrackData
        ) {
            // set tracking
            ObserveTracker.trackStartObserve(
                context,
                taskKey,
                type,
                trackData.packageName,
                trackData.className,
                trackData.label,
                trackData.appId,
                trackData.url,
                if (isSuccess) "0" else "1",
                if (!isSuccess) result else null
            )
        }
    }

    /**
     * startTask implements this for each preprocessor: onTaskResult carries the start outcome, and
     * onTaskCancelled asks the service to stop the given key.
     */
    interface TaskCallback {
        fun onTaskResult(result: ObserveStartStatus)
        fun onTaskCancelled(taskKey: String)
    }
}

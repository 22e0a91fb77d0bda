/*
 * Tracks whether any camera is open by listening to CameraManager availability callbacks, keeping
 * the open camera ids in a set and a flag derived from it. startMonitoring and stopMonitoring each
 * toggle the registration once, guarded by monitoring, and isCameraOpened reads the flag.
 */
package app.launch

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager

/**
 * 相机打开监听
 */
object CameraStatusMonitor {
    /**
     * Volatile because isCameraOpened may be read from a thread other than the one running the
     * callbacks.
     */
    @Volatile
    private var cameraOpened = false
    private var cameraManager: CameraManager? = null
    private var monitoring = false
    /** The ids of the cameras that are open now; the callbacks run on one looper thread. */
    private val openCameraIds = mutableSetOf<String>()
    /**
     * One flag for all cameras: true while any camera ID is open.
     */
    private val availabilityCallback: CameraManager.AvailabilityCallback = object : CameraManager.AvailabilityCallback() {
        // Removing the id and then recomputing keeps the flag true while others stay open: with
        // "0" and "1" open, closing "0" leaves {"1"} and true.
        override fun onCameraAvailable(cameraId: String) {
            super.onCameraAvailable(cameraId)
            ObserveLog.debug("CameraStatusMonitor", "startMonitoring: camera $cameraId has closed")
            openCameraIds.remove(cameraId)
            cameraOpened = openCameraIds.isNotEmpty()
        }

        override fun onCameraUnavailable(cameraId: String) {
            super.onCameraUnavailable(cameraId)
            ObserveLog.debug("CameraStatusMonitor", "startMonitoring: camera $cameraId has open")
            openCameraIds.add(cameraId)
            cameraOpened = true
        }
    }

    /**
     * 开始监听相机状态
     *
     * @param context 上下文环境
     */
    fun startMonitoring(context: Context) {
        if (monitoring) {
            ObserveLog.debug("CameraStatusMonitor", "startMonitoring: camera watch is already started")
            return
        }
        try {
            cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
            // A null handler runs the callbacks on the calling thread's looper; on registration
            // the framework reports each camera's current state, which fills the set.
            cameraManager?.registerAvailabilityCallback(availabilityCallback, null)
            monitoring = true
            ObserveLog.debug("CameraStatusMonitor", "startMonitoring: start camera watch")
        } catch (e: CameraAccessException) {
            ObserveLog.error("CameraStatusMonitor", "startMonitoring: start camera watch failed : " + e.message)
        }
    }

    /**
     * 停止监听
     */
    fun stopMonitoring() {
        if (!monitoring) {
            ObserveLog.debug("CameraStatusMonitor", "stopMonitoring: camera watch has already stopped")
            return
        }
        ObserveLog.debug("CameraStatusMonitor", "stopMonitoring: stop camera watch")
        cameraManager?.unregisterAvailabilityCallback(availabilityCallback)
        // The set and flag are not cleared, so isCameraOpened keeps returning the last observed
        // state after stopping.
        monitoring = false
    }

    /**
     * 相机是否打开
     *
     * @return true:相机已打开, false: 相机未开启或已关闭
     */
    val isCameraOpened: Boolean
        get() {
            ObserveLog.debug("CameraStatusMonitor", "isCameraOpened: $cameraOpened")
            return cameraOpened
        }
}

/*
 * Asks the system refresh-rate service to set a target frame rate for one package. getVrrService
 * finds the service binder by name, choosing the lookup path by SDK level. reduceFps then waits
 * two seconds on an IO coroutine, packs the rate, package, a pid-based tag and the shared token
 * into a Parcel, and sends it. The caller gets no result; success or failure only reaches the log.
 */
package app.launch

import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import com.oplus.wrapper.os.ServiceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import y9.ServiceLookup

// 业务层功能类，用于根据要求操作屏幕刷新率
object FpsUtils {

    private const val TAG = "FpsUtils"

    /**
     * Created once for the object, so every request sent from here carries the same binder token.
     */
    private val token = Binder()

    /**
     * Returns null instead of throwing when the lookup fails, since any exception is logged and
     * swallowed here.
     */
    fun getVrrService(): IBinder? {
        var service: IBinder? = null
        try {
            service = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceManager.getService("oplus_vrr_service")
            } else {
                ServiceLookup.getService("oplus_vrr_service")
            }
        } catch (e: Exception) {
            ObserveLog.error(TAG, "getVrrService: failed to get VrrService: " + e.message)
        }
        return service
    }

    /**
     * Returns at once; the transaction runs later on an IO coroutine, so the caller never sees its
     * outcome.
     */
    fun reduceFps(pkgName: String, pid: Int, frameRate: Float = 1.0f) {
        val vrrService = getVrrService()
        if (vrrService == null) {
            ObserveLog.info(TAG, "setFrameRateTargetControlWithToken: Failed to get VrrService")
            return
        } else if (pid <= 0) {
            ObserveLog.warn(TAG, "setFrameRateTargetControlWithToken: pid not found for $pkgName")
        }

        // For pid 1234 the tag reads "version-5-TAG-pid_1234".
        val tag = "version-5-TAG-pid_$pid"

        // 使用协程延迟 2 秒执行
        CoroutineScope(Dispatchers.IO).launch {
            delay(2000L) // 延迟 2 秒

            ObserveLog.info(TAG, "setFrameRateTargetControlWithToken: tag=$tag")
            val data = Parcel.obtain()
            val reply: Parcel
            val canRequestVrrPkgBySelf = false

            // The write order must match the order in which the service reads: interface token,
            // float rate, package, boolean, tag, binder.
            data.writeInterfaceToken("com.oplus.vrr.IOPlusRefreshRate")
            data.writeFloat(frameRate)  // 目标帧率
            data.writeString(pkgName)   // 包名
            data.writeBoolean(canRequestVrrPkgBySelf) // 是否能自己请求 VRR
            data.writeString(tag)       // 标识 tag
            data.writeStrongBinder(token)

            reply = Parcel.obtain()
            try {
                // Flag 1 is IBinder.FLAG_ONEWAY, so transact does not wait for the service and the
                // reply parcel stays empty.
                vrrService.transact(62, data, reply, 1) // 调用 Service
                ObserveLog.info(
                    FpsUtils.TAG,
                    "setFrameRateTargetControlWithToken: set frame rate target for $pkgName fps = $frameRate"
                )
            } catch (remoteException: RemoteException) {
                ObserveLog.errorWithThrowable(
                    FpsUtils.TAG,
                    "setFrameRateTargetControlWithToken: failed to set frame rate target for $pkgName fps = $frameRate",
                    remoteException
                )

            } finally {
                // Both parcels come from the pool via obtain and are returned here whether or not
                // transact threw.
                data.recycle()
                reply.recycle()
            }
        }
    }
}

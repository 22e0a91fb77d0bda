/*
 * Declares the detection service contract: support and per-name enable checks, init with a
 * lifecycle callback, frame submission, start and stop of detection, and listener registration.
 * The remote-call methods return Int results and may throw RemoteException.
 */
package detect

import android.content.Context
import android.os.RemoteException
import quatebex.QuateBexListener
import quatebex.DetectLifecycle
import com.oplus.aiunit.core.ConfigPackage
import com.oplus.aiunit.core.FramePackage
import routing.error.ErrorType

interface DetectManager {
    fun isDetectEnabled(detectName: String): Boolean
    fun isSupported(): Boolean
    fun init(context: Context, callback: DetectLifecycle, type: ErrorType)
    @Throws(RemoteException::class)
    fun submitFrame(framePackage: FramePackage): Int
    @Throws(RemoteException::class)
    fun startDetect(configPackage: ConfigPackage, detectName: String, detectStateCallback: QuateBexListener): Int
    @Throws(RemoteException::class)
    fun detectFrame(framePackage: FramePackage, detectName: String): Int
    @Throws(RemoteException::class)
    fun stopDetect(configUuid: String, detectName: String): Int
    fun addDetectCallback(name: String, callback: QuateBexListener): Boolean

    companion object {
        /**
         * One shared instance, built on first access under a lock so concurrent first callers get
         * the same object.
         */
        @JvmStatic
        val instance:DetectManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            DetectManagerImpl()
        }
    }
}

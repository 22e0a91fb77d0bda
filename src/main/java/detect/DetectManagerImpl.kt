package detect

import android.content.Context
import com.oplus.aiunit.core.ConfigPackage
import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.UnitHost
import com.oplus.aiunit.core.data.AIConfig
import error.AiErrorCode
import match.MatchContent
import ocs.client.OcsClient
import quatebex.DetectLifecycle
import quatebex.QuateBexListener
import routing.error.ErrorType
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The client of the AI unit service's detections (UnitHost). init connects once the capability
 * service has authorized this app (AuthorizeCallback); startDetect starts a named detection under
 * its configuration's uuid ("uuid" in its parameters, made when missing); detectFrame runs a frame
 * on a started detection and hands the answer to the listeners of that name; stopDetect ends one.
 */
class DetectManagerImpl : DetectManager {
    private var context: Context? = null
    private var lifecycle: DetectLifecycle? = null
    private var client: OcsClient? = null
    private val matches = CopyOnWriteArrayList<MatchContent>()
    private val callbacks = HashMap<String, MutableList<WeakReference<QuateBexListener?>>>()

    override fun isDetectEnabled(detectName: String) = UnitHost.supports(detectName)

    override fun isSupported() = UnitHost.isRunning()

    override fun init(context: Context, callback: DetectLifecycle, type: ErrorType) {
        this.context = context.applicationContext
        lifecycle = callback
        val versionCode = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
        client = OcsClient(context, true, versionCode).also { it.addToCache() }
        // The capability service grants the client while the AI unit service runs.
        val authorize = AuthorizeCallback(this)
        if (isSupported()) authorize.onSuccess() else authorize.onFailure(AiErrorCode.kErrorRouterFail.value)
    }

    override fun submitFrame(framePackage: FramePackage): Int =
        matches.map { it.detectName }.distinct().map { detectFrame(framePackage, it) }
            .firstOrNull { it != AiErrorCode.kErrorNone.value } ?: AiErrorCode.kErrorNone.value

    override fun startDetect(configPackage: ConfigPackage, detectName: String, detectStateCallback: QuateBexListener): Int {
        if (context == null) return AiErrorCode.kErrorRouterFail.value
        detectStateCallback.onStart()
        if (!isDetectEnabled(detectName)) {
            val code = AiErrorCode.kErrorUnitNotSupported
            detectStateCallback.onDetectError(detectName, code.value, code.name)
            return code.value
        }
        val uuid = configPackage.params.getString(KEY_UUID) ?: UUID.randomUUID().toString()
        configPackage.params.putString(KEY_UUID, uuid)
        detectStateCallback.onConfigChecked(AIConfig(detectName))
        addDetectCallback(detectName, detectStateCallback)
        // A configuration started again replaces its match; matches whose client is gone go too.
        matches.removeAll(DetectNameFilter(this, detectName, uuid))
        matches.add(MatchContent(detectName, uuid, detectStateCallback))
        detectStateCallback.onDetectStart(detectName)
        return AiErrorCode.kErrorNone.value
    }

    override fun detectFrame(framePackage: FramePackage, detectName: String): Int {
        val context = context ?: return AiErrorCode.kErrorRouterFail.value
        if (matches.none { it.detectName == detectName && isMatchValid(this, it) }) {
            return AiErrorCode.kErrorInvalidParam.value
        }
        val answer = UnitHost.run(context, detectName, 0, framePackage, null)
        val config = AIConfig(detectName)
        listeners(detectName).forEach {
            it.onResult(config, answer.resultCode(), answer.getString(FramePackage.KEY_JSON_RESULT) ?: answer.resultMessage() ?: "")
        }
        return answer.resultCode()
    }

    override fun stopDetect(configUuid: String, detectName: String): Int {
        val stopped = matches.filter { getMatchUuid(this, it, detectName) == configUuid }
        matches.removeAll(DetectStateFilter(this, detectName, configUuid))
        if (stopped.isEmpty()) return AiErrorCode.kErrorInvalidParam.value
        if (matches.none { it.detectName == detectName }) {
            synchronized(callbacks) { callbacks.remove(detectName) }
        }
        return AiErrorCode.kErrorNone.value
    }

    override fun addDetectCallback(name: String, callback: QuateBexListener): Boolean = synchronized(callbacks) {
        val list = callbacks.getOrPut(name) { mutableListOf() }
        list.removeAll(CallbackRefFilter(callback))
        list.add(WeakReference(callback))
    }

    private fun listeners(detectName: String): List<QuateBexListener> =
        synchronized(callbacks) { callbacks[detectName]?.mapNotNull { it.get() } ?: emptyList() }

    fun release() {
        client?.releaseKey()
        client = null
        matches.clear()
        synchronized(callbacks) { callbacks.clear() }
        context = null
        lifecycle = null
    }

    companion object {
        private const val KEY_UUID = "uuid"

        @JvmStatic
        fun notifyAuthorizeSuccess(manager: DetectManagerImpl) {
            manager.lifecycle?.onConnected()
        }

        @JvmStatic
        fun notifyError(manager: DetectManagerImpl, code: Int) {
            manager.lifecycle?.onConnectFailed(code)
        }

        /** The uuid of [match] when it is a detection of [detectName], else null. */
        @JvmStatic
        fun getMatchUuid(manager: DetectManagerImpl, match: MatchContent, detectName: String): String? =
            match.configUuid.takeIf { match.detectName == detectName }

        @JvmStatic
        fun isMatchValid(manager: DetectManagerImpl, match: MatchContent) = match.listener.get() != null
    }
}

/*
 * Process-wide tracing helpers. It caches the pid and process tag, owns a shared looper and
 * handler, converts Base64 and Parcel data, generates trace ids and builds channel names. Each
 * lazy delegates to a factory lambda, so its value is created on first access and then reused.
 * shutdownLooper clears the handler's queue before quitting the looper, and the cached looper and
 * handler are not recreated afterwards.
 */
package logutil

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import com.oplus.utrace.sdk.UTraceApp
import com.oplus.utrace.sdk.internal.TraceConfig
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

object TraceUtils {
    /**
     * Starts at a random value; nextTraceId keeps only its low 12 bits, so that field wraps within
     * 1000..5095.
     */
    private val sequence: AtomicInteger = AtomicInteger((Math.random() * Short.MAX_VALUE).toInt())
    // 进程pid
    private val pidLazy = lazy(PID_FACTORY)
    // 进程内唯一标识
    private val processTagLazy = lazy(PROCESS_TAG_FACTORY)

    private val commonLooperLazy = lazy(COMMON_LOOPER)

    private val handlerLazy = lazy(P_HANDLER)

    @JvmStatic
    fun getProcessTag(): String {
        return processTagLazy.value
    }

    @JvmStatic
    fun spanTagOf(spanId: String?): String {
        return if (spanId == null) {
            getProcessTag()
        } else {
            "s_$spanId"
        }
    }

    @JvmStatic
    fun decodeBase64(s: String): ByteArray {
        return try {
            Base64.decode(s, Base64.DEFAULT)
        } catch (e: Throwable) {
            // Malformed input returns an empty array instead of throwing.
            ByteArray(0)
        }
    }

    @JvmStatic
    fun shutdownLooper() {
        // Reading handler here creates the looper if it was never used; a null token removes every
        // pending callback and message.
        handler.removeCallbacksAndMessages(null)

        val commonLooper = commonLooper
        // the main looper must never be quit
        (if (commonLooper.thread != Looper.getMainLooper().thread) commonLooper else null)?.apply {
            quit()
        }
    }

    val commonLooper: Looper
        get() = commonLooperLazy.value

    val handler: Handler
        get() = handlerLazy.value

    @JvmStatic
    fun getModuleTag(obj: Any? = null): String {
        return "[${UTraceApp.moduleName}|${SdkUtils.getProcessName(UTraceApp.context)}]"
    }

    @JvmStatic
    fun isTraceEnabled(): Boolean =
        UTraceApp.mEnabled && UTraceApp.context != null && TraceConfig.isSwitchOn() && SdkUtils.isTraceSupported()

    @JvmStatic
    fun encodeBase64(bytes: ByteArray): String {
        return Base64.encodeToString(bytes, Base64.DEFAULT)
    }

    @JvmStatic
    fun <T> unmarshallParcelable(creator: Parcelable.Creator<T>, bytes: ByteArray): T {
        val obtain = Parcel.obtain()
        obtain.unmarshall(bytes, 0, bytes.size)
        // Rewinds after unmarshall, otherwise the creator would start reading at the end of the
        // data.
        obtain.setDataPosition(0)
        val createFromParcel = creator.createFromParcel(obtain)
        obtain.recycle()
        return createFromParcel
    }

    @JvmStatic
    fun marshallParcelable(parcelable: Parcelable): ByteArray {
        val obtain = Parcel.obtain()
        parcelable.writeToParcel(obtain, 0)
        val marshall = obtain.marshall()
        obtain.recycle()
        return marshall
    }

    @JvmStatic
    fun nextTraceId(): String {
        // The fields are concatenated without separators, and the pid is padded to five digits.
        // For example, millis 123, sequence 5 and pid 42 give 7f000001123100500042.
        return java.lang.String.format(
            Locale.ENGLISH,
            "7f000001%d%d%05d",
            System.currentTimeMillis(),
            1000 + (sequence.andIncrement and 0xfff),
            pid
        )
    }

    @JvmStatic
    fun buildChannelNames(context: Context, moduleName: String, addPid: Boolean): kotlin.Pair<String, String> {

        val compile = Regex("[^0-9a-zA-Z]+")
        val processName = SdkUtils.getProcessName(context)

        val replace = compile.replace(
            when {  processName.contains(':') -> processName.substring((processName.lastIndexOf(':') + 1)).ifBlank { "unknown" }
                addPid -> "main_${String.format("%04x", pid)}"
                else -> "main"
            }, "_")

        // For example, package com.a.b with module my-mod gives com_a_b_my_mod.
        val replace2 = compile.replace(arrayOf(context.packageName, moduleName).joinToString("_"), "_")
        return replace to replace2
    }

    @JvmStatic
    fun buildProcessTag(): String {
        // Uses the identity hash of the class loader, or of the class when the loader is null, so
        // copies loaded by different loaders usually get different tags.
        return "p_${pid}_${Integer.toHexString(System.identityHashCode(this::class.java.classLoader ?: this::class.java))}"
    }

    val pid: Int
        get() = pidLazy.value
}

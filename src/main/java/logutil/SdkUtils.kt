package logutil

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.HandlerThread
import android.os.Looper
import com.oplus.utrace.sdk.UTraceApp
import java.io.File

object SdkUtils {

    /** 新建一个带 Looper 的后台线程 */
    @JvmStatic
    fun createLooper(name: String): Looper = HandlerThread(name).apply { start() }.looper

    /** 宿主在 manifest 的 application meta-data "com.oplus.utrace.sdk.module" 中给出的模块名 */
    @JvmStatic
    fun currentModuleName(): String? = UTraceApp.context?.run {
        packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("com.oplus.utrace.sdk.module")
    }

    /** 不含扩展名的文件名：x.db 与 x.db-journal 同为 x */
    @JvmStatic
    fun dbBaseName(file: File): String = file.name.substringBeforeLast('.')

    @JvmStatic
    fun getProcessName(context: Context?): String = Application.getProcessName() ?: context?.packageName ?: ""

    /** 绑定 trace 服务时按 ResolveInfoFlags 解析，需要 Android 13 */
    @JvmStatic
    fun isTraceSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}

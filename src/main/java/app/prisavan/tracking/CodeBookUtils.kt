/*
 * Works with a separate installed app. One call asks that app's content provider to remove stored
 * personal info, and the other reads a metadata flag to check whether saving autofill info is
 * supported.
 */
package app.prisavan.tracking

import android.content.pm.PackageManager
import android.net.Uri
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil

object CodeBookUtils {
    private const val TAG = "CodeBookUtils"

    /**
     *  清除个人信息
     */
    @JvmStatic
    fun clearPersonalInfo() {
        LogUtil.logDebug(TAG, "removePersonalInfoFluidCloud")
        val uri = Uri.parse("content://com.oplus.codebook.autofill.access/call")
        try {
            // With no current context the call is skipped; provider errors are logged and
            // swallowed.
            BaseApplication.getCurrentContext()?.contentResolver?.call(
                uri, "removePersonalInfoFluidCloud", null, null
            )
        } catch (throwable: Throwable) {
            LogUtil.logErrorDetail(TAG, "write personal info fail, ${throwable.message}")
        }
    }

    /**
     * 查询是否存储到手机库接口
     */
    @JvmStatic
    fun isAutoFillSaveInfoSupported(): Boolean {
        return try {
            // True only when the metadata int equals 1; a null context, missing metadata or a
            // missing package (which throws) all give false.
            BaseApplication.getCurrentContext()
                ?.packageManager
                ?.getApplicationInfo("com.coloros.codebook", PackageManager.GET_META_DATA)
                ?.metaData
                ?.getInt("oplus_auto_fill_save_info_support") == 1
        } catch (throwable: Throwable) {
            false
        }
    }
}

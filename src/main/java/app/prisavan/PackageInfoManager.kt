/*
 * Looks up display data for apps: labels and icons through PackageManager, fallback icons from
 * this app's own drawables, and dark-mode and installed checks. Every icon path passes its
 * Drawable through DrawableUtils.getDrawableForPrefrenceUse before returning it. Lookup failures
 * in the label, original-icon and installed checks are caught with runCatching and become null or
 * false. getLocalIcon instead falls back to a bundled default drawable when no matching drawable
 * name exists.
 */
package app.prisavan

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.Drawable
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import com.coloros.commons.utils.DrawableUtils
import com.oplus.gleanerservice.prisavan.R
import androidx.core.content.ContextCompat

object PackageInfoManager {
    // 系统默认应用图标
    @JvmField
    val defaultIcon: Drawable = BaseApplication.getAppContext().let { context ->
        DrawableUtils.getDrawableForPrefrenceUse(
            context, ContextCompat.getDrawable(context, android.R.drawable.sym_def_app_icon)
        )
    }


    /**
    * 获取特定 App 的标签名。
    * @param context 上下文
    * @param packageName application package
    */
    @JvmStatic
    fun getAppLabel(context: Context, packageName: String): String? {
        return kotlin.runCatching {
            // Any exception, such as an unknown package name, is logged and yields null.
            context.packageManager.getPackageInfo(packageName, 0).applicationInfo?.loadLabel(context.packageManager).toString()
        }.onFailure { LogUtil.logWarn(TAG, "getLabel, fail.${it.message}") }.getOrNull()
    }

    @JvmStatic
    fun getLocalIcon(context: Context, packageName: String): Drawable {
        // Drawable resource names allow only lowercase letters, digits and underscores, so dots
        // become underscores ("com.example.app" becomes "com_example_app"); one package name
        // containing capitals is mapped to a fixed lowercase name.
        val iconName = if (packageName == "com.eg.android.AlipayGphone") {
            "com_eg_android_alipaygphone"
        } else {
            packageName.replace(".", "_")
        }
        // getIdentifier returns 0 when this app has no drawable with that name.
        var resid = context.resources.getIdentifier(
            iconName, "drawable", context.packageName
        )
        LogUtil.logWarn(TAG, "getLocalIcon resid:${resid}")
        if (resid == 0) {
            // The fallback icon is picked by the current night mode.
            resid = if (isDarkMode()) {
                LogUtil.logWarn(TAG, "getLocalIcon isDarkMode true")
                R.drawable.default_icon_dark
            } else {
                LogUtil.logWarn(TAG, "getLocalIcon isDarkMode false")
                R.drawable.default_icon
            }
        }
        return DrawableUtils.getDrawableForPrefrenceUse(
            context, ContextCompat.getDrawable(context, resid)
        )
    }

    /**
     * 获取特定 App 的图标。
     * @param context 上下文
     * @param packageName application package
     * 通过新建 AssetManager 从安装包资源中加载原始图标
     */
    @JvmStatic
    fun getOriginalIcon(context: Context, packageName: String): Drawable? {
        return kotlin.runCatching {
            // getPackageInfo throws for an unknown package; runCatching turns that into the logged
            // null below.
            val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
            // Because runCatching is inline, this return leaves getOriginalIcon directly with
            // null, without logging.
            val iconRes = packageInfo.applicationInfo?.icon ?: return null
            var assetManager: AssetManager? = null
            try {
                // A fresh AssetManager is created by reflection and pointed at the package's
                // sourceDir through addAssetPath, so that iconRes is resolved against that
                // package's own resources and not this app's.
                assetManager = AssetManager::class.java.newInstance()
                AssetManager::class.java.getMethod(
                    "addAssetPath", String::class.java
                ).invoke(assetManager, packageInfo.applicationInfo?.sourceDir)
                // Uses system display metrics with this context's configuration.
                Resources(
                    assetManager, Resources.getSystem().displayMetrics,
                    context.resources.configuration
                ).getDrawable(iconRes, null).let {
                    DrawableUtils.getDrawableForPrefrenceUse(context, it)
                }
            } finally {
                // Closed whether building the drawable succeeded or threw.
                assetManager?.close()
            }
        }.getOrElse { e ->
            LogUtil.logErrorDetail(TAG, "getOriginalIcon error: ${e.message}")
            null
        }
    }

    @JvmStatic
    fun isDarkMode(): Boolean {
        // True only when the night bits equal UI_MODE_NIGHT_YES; false when there is no
        // application context.
        return BaseApplication.getAppContext()?.let {
            (it.resources.configuration.uiMode
                and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        } ?: false
    }

    @JvmStatic
    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        // Any exception from the lookup, not only "name not found", is reported as not installed.
        return runCatching {
            context.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        }.isSuccess
    }

    private const val TAG = "PackageInfoManager"

}

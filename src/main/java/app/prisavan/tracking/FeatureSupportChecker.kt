package app.prisavan.tracking

import android.content.Context
import android.content.pm.PackageManager
import com.coloros.commons.LogUtil
import com.coloros.commons.utils.ResourceUtil

object FeatureSupportChecker {

    /** The height of the placeholder that keeps a full-screen page's app bar below the status bar. */
    @JvmStatic
    fun getPlaceHolderHeight(context: Context): Int = ResourceUtil.getStatusBarHeight(context)

    /**
     * A feature flag that another app declares as a boolean meta-data of its manifest; defaultValue
     * when the app is not installed or does not declare it.
     */
    @JvmStatic
    fun getBooleanFlag(context: Context, pkg: String, key: String, defaultValue: Boolean): Boolean {
        val metaData = try {
            context.packageManager.getApplicationInfo(pkg, PackageManager.GET_META_DATA).metaData
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        return if (metaData?.containsKey(key) == true) metaData.getBoolean(key) else defaultValue
    }

    /**
     * A feature another app declares in its meta-data as [key]: [default] when the key is absent,
     * null when the app is not installed.
     */
    @JvmStatic
    fun getIntegerFeature(context: Context, packageName: String, key: String, default: Int): Int? =
        runCatching {
            context.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                .metaData?.getInt(key, default) ?: default
        }.onFailure {
            LogUtil.logErrorDetail("FeatureSupportChecker", "no feature $key of $packageName: $it")
        }.getOrNull()

    /** Whether another app declares the feature [key] (a true boolean in its meta-data). */
    @JvmStatic
    fun isFeatureSupported(context: Context, packageName: String, key: String): Boolean =
        getBooleanFlag(context, packageName, key, false)
}

/*
 * Resolves the pull-to-refresh gesture for an app, looking it up by app id or package through
 * ObserveConfigManager and falling back to a default swipe built from the cached screen size.
 */
package app.observe.config

import android.content.res.Resources

object RefreshConfigManager {
    /**
     * Set on the first getScreenSize call and never reset afterwards.
     */
    private var cachedScreenSize: Pair<Float, Float>? = null

    /**
     * 根据 appId 获取配置，若找不到则返回默认配置
     *
     * @param appId 应用ID
     * @return 刷新配置
     */
    suspend fun getConfigFromAppId(appId: String?): RefreshConfig {
        // appId为空直接返回默认配置
        if (appId == null) {
            return getDefaultConfig()
        }
        // 查找刷新基础配置
        return ObserveConfigManager.getRefreshConfigById(appId) ?: getDefaultConfig()
    }

    /**
     * 根据包名获取配置，若找不到则返回默认配置
     *
     * @param packageName 包名
     * @return 刷新配置
     */
    suspend fun getConfigFromPackage(packageName: String?): RefreshConfig {
        // A null package is passed straight to the lookup, and a null result falls back to the
        // default.
        return ObserveConfigManager.getRefreshConfigByPackage(packageName)
            ?: getDefaultConfig()
    }

    /**
     * 默认下拉刷新点：水平居中，从屏幕 25% 高度处下拉至 Y=10000
     *
     * @return 默认刷新配置
     */
    fun getDefaultConfig(): RefreshConfig {
        val (width, height) = getScreenSize()
        // Example: on a 1080x2400 screen the swipe runs from (540, 600) down to (540, 10000).
        val x = width * 0.5f
        return RefreshConfig(
            "", "", "",
            "", x, height * 0.25f, x, 10000f
        )
    }

    /**
     * 获取屏幕尺寸，首次调用后会被缓存
     *
     * @return 屏幕宽高的Pair（宽度, 高度）
     */
    fun getScreenSize(): Pair<Float, Float> {
        return cachedScreenSize ?: run {
            val metrics = Resources.getSystem().displayMetrics
            val size = Pair(
                metrics.widthPixels.toFloat(),
                metrics.heightPixels.toFloat()
            )
            cachedScreenSize = size
            size
        }
    }
}

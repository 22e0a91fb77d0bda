package app.observe.config

import com.google.gson.annotations.SerializedName

/**
 * 观察层Agent设置项
 *
 * 用于配置单个观察场景的具体参数
 *
 * @param scene 观察场景类型
 * @param executionDuration 执行持续时间
 * @param intervalMillis 执行间隔，单位毫秒
 * @param enabled 端侧是否启用该场景服务
 * @param useFold 是否直接渲染
 * @param isSupportAppClone 是否支持多开服务
 */
data class IxviTorSetting(
    @SerializedName("scene") val scene: String,
    @SerializedName("execution_duration") override val executionDuration: Long,
    @SerializedName("interval_millis") override val intervalMillis: Long,
    @SerializedName("enabled") private val enabled: Boolean,
    @SerializedName("useFold") private val useFold: Boolean,
    @SerializedName("is_support_app_clone") private val isSupportAppClone: Boolean,
) : ObserveSettingBase() {
    /**
     * 获取端侧是否启用该场景服务
     *
     * @return 如果启用返回true，否则返回false
     */
    fun isEnabled(): Boolean = enabled

    /**
     * 是否直接渲染
     *
     * @return 如果启用返回true，否则返回false
     */
    fun isUseFold(): Boolean = useFold

    /**
     * 是否支持多开服务
     *
     * @return 如果支持多开服务返回true，否则返回false
     */
    fun isSupportAppCloneValue(): Boolean = isSupportAppClone
}

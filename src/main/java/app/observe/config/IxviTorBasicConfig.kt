package app.observe.config

import com.google.gson.annotations.SerializedName

/**
 * 观察层Agent基本配置
 *
 * 用于控制观察层Agent的基本运行参数，如是否排除特定Activity等
 *
 * @param version 配置版本号
 * @param type 配置类型端侧id
 * @param excludeActivity 需要排除的Activity列表
 * @param settings 观察场景列表，用于配置不同场景的观察参数
 */
data class IxviTorBasicConfig(
    @SerializedName("version") private val version: Int,
    @SerializedName("type") private val type: Int,
    @SerializedName("exclude_activity") val excludeActivity: List<String>,
    @SerializedName("settings") val settings: List<IxviTorSetting>?,
) : VersionedConfig

package app.observe.config

import com.google.gson.annotations.SerializedName

/**
 * 下拉刷新按钮配置
 *
 * @param packageName 包名
 * @param id app id
 * @param startX 开始点击位置X
 * @param startY 开始点击位置Y
 * @param endX 结束点击位置X
 * @param endY 结束点击位置Y
 */
data class RefreshConfig(
    @SerializedName("name") private val name: String,
    @SerializedName("packageName") val packageName: String,
    @SerializedName("label") private val label: String,
    @SerializedName("id") val id: String,
    @SerializedName("startX") val startX: Float,
    @SerializedName("startY") val startY: Float,
    @SerializedName("endX") val endX: Float,
    @SerializedName("endY") val endY: Float
)

package app.prisavan.rule

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * 通知规则配置信息
 * @param appName String 应用名称
 * @param packageName String 应用包名
 * @param configVersion String 规则的版本号
 * @param pageName String 页面名称
 * @param updateTime String 更新时间
 * @param pageRule NotificationPageRule? 规则内容
 */
data class NotificationRuleConfig(
    @SerializedName("appName") val appName:String,
    @SerializedName("packageName") val packageName:String,
    @SerializedName("configVersion") val configVersion:String,
    @SerializedName("pageName") val pageName:String,
    @SerializedName("updateTime") val updateTime:String,
    @JsonAdapter(NotificationPageRuleDeserializer::class)
    @SerializedName("pageRule") val pageRule: NotificationPageRule?
)

package com.oplus.ixvitor.config

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import app.observe.config.UpdatableConfig
import app.observe.config.UrlMappingRule

/**
 * 取件码配置
 * @property urlMappingRules 链接映射规则
 * @property updateTime 配置更新时间
 */
@Keep
data class PickUpCodeObserveConfig(
    @SerializedName("urlMappingRules")
    var urlMappingRules: List<UrlMappingRule> = listOf(),
    @SerializedName("updateTime")
    override var  updateTime: Long = 0
) : UpdatableConfig

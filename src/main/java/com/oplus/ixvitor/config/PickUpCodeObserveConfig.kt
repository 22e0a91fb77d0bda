package com.oplus.ixvitor.config

import androidx.annotation.Keep
import k7.c_2
import app.observe.config.UpdatableConfig
import app.observe.config.UrlMappingRule

/**
 * 取件码配置
 * @property urlMappingRules 链接映射规则
 * @property updateTime 配置更新时间
 */
@Keep
data class PickUpCodeObserveConfig(
    @c_2("urlMappingRules")
    var urlMappingRules: List<UrlMappingRule> = listOf(),
    @c_2("updateTime")
    override var  updateTime: Long = 0
) : UpdatableConfig

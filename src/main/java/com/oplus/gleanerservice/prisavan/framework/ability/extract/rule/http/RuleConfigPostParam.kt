package com.oplus.gleanerservice.prisavan.framework.ability.extract.rule.http

import androidx.annotation.Keep

/**
 * 规则请求参数
 */
@Keep
data class RuleConfigPostParam(val packageName: String,
    val activityName: String,
    val configVersion: String,
    val bizName: String = "flashMemory",
    val updateTime: String?)

/*
 * Thin pass-through to the rule database: each method logs a debug line, takes the singleton
 * RuleConfigDatabase, gets its lazily built dao and forwards the call unchanged. Reads look up
 * rules by package and activity, and writes either insert a whole RuleConfig or save its fields
 * under a given app version.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.extract.rule.db

import com.coloros.commons.LogUtil
import app.prisavan.rule.RuleConfig

/**
 * 规则配置
 */
class RuleConfigRepository {
    companion object {
        private const val TAG = "RuleConfigDBRepo"
    }

    /**
     * 获取规则配置
     */
    suspend fun getRuleConfig(packageName: String, activityName: String, appVersion: String):
            RuleConfig? {
        LogUtil.logDebug(TAG, "getRuleConfig")
        // The dao call runs on whatever coroutine context the caller uses; a missing match comes
        // back as null.
        return RuleConfigDatabase.getInstance().getDao()
            .queryRuleForApp(packageName, activityName, appVersion)
    }

    /**
     * 获取规则配置
     */
    suspend fun getRuleConfigs(packageName: String, activityName: String): List<RuleConfig>? {
        LogUtil.logDebug(TAG, "getRuleConfigs")
        return RuleConfigDatabase.getInstance().getDao().queryRules(packageName, activityName)
    }

    /**
     * 更新规则配置
     */
    suspend fun updateRuleConfig(rule: RuleConfig, appVersion: String): Int {
        LogUtil.logDebug(TAG, "updateRuleConfig")
        // The rule's fields are passed one by one so that appVersion, which is not taken from the
        // rule, is stored alongside them.
        return RuleConfigDatabase.getInstance().getDao().saveRule(
            rule.packageName, rule.activityName,
            rule.configVersion, rule.pageRules,
            rule.updateTime, appVersion
        )
    }

    /**
     * 添加规则配置
     */
    suspend fun addRuleConfig(rule: RuleConfig): Long {
        LogUtil.logDebug(TAG, "addRuleConfig")
        return RuleConfigDatabase.getInstance().getDao().insertRule(rule)
    }
}

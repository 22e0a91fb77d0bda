package app.rules.store

import app.prisavan.rule.PageRule
import app.prisavan.rule.RuleConfig

interface RuleRepository {
    suspend fun insertRule(rule: RuleConfig): Long

    suspend fun queryRuleForApp(
        packageName: String,
        activityName: String,
        appVersion: String
    ): RuleConfig?

    suspend fun queryRules(packageName: String, activityName: String): List<RuleConfig>?

    suspend fun saveRule(
        packageName: String,
        activityName: String,
        configVersion: String,
        pageRules: List<PageRule>,
        updateTime: String,
        appVersion: String
    ): Int
}

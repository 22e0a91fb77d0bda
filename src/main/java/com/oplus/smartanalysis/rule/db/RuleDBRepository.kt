/*
 * Wraps the rule DAO from the shared RuleDatabaseManager. Writes are cold flows that touch the
 * database only when collected and then emit the DAO result, while reads are suspend calls passed
 * straight through.
 */
package com.oplus.smartanalysis.rule.db

import android.content.Context

import com.oplus.smartanalysis.util.formatServerDateStr

import kotlinx.coroutines.flow.flow

class RuleDBRepository(ctx: Context) {
    private var mRuleDBManager = RuleDatabaseManager.get(ctx)

    fun addRule(rule: Rule) = flow<Long> {
        val ruleDao = mRuleDBManager.getDao()
        // Mutates the caller's rule: its time fields are replaced by their formatted strings
        // before the insert.
        rule.create_time = formatServerDateStr(rule.create_time)
        rule.update_time = formatServerDateStr(rule.update_time)
        val ret = ruleDao.addRule(rule)
        emit(ret)
    }

    /**
     * Rows are matched by package_name and config_version, and the rule's id is ignored. The
     * emitted count is 0 when nothing matches.
     */
    fun updateRule(rule: Rule) = flow<Int> {
        val ruleDao = mRuleDBManager.getDao()
        val updateRet = ruleDao.updateRule(
            rule.app_name,
            rule.package_name,
            rule.config_version,
            rule.data,
            formatServerDateStr(rule.create_time),
            formatServerDateStr(rule.update_time)
        )
        emit(updateRet)
    }

    suspend fun getRecentRule(packageName: String) = mRuleDBManager.getDao().getRecentRule(packageName)

    suspend fun getRule(
        packageName: String,
        configVersion: String
    ) = mRuleDBManager.getDao().getRule(packageName, configVersion)

    suspend fun getPackageVersions(packageName: String) = mRuleDBManager.getDao().getPackageVersions(packageName)

    fun closeDB() {
        mRuleDBManager.closeDB()
    }

}

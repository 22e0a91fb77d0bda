/*
 * Copies every field except id, so the clone keeps id 0 and Room generates a new key when it is
 * inserted.
 */
@file:JvmName("RuleKt")

package com.oplus.smartanalysis.rule.db

// deep copy
fun Rule.cloneRule(): Rule {
    val cloneRule = Rule()
    cloneRule.app_name = this.app_name
    cloneRule.package_name = this.package_name
    cloneRule.config_version = this.config_version
    cloneRule.data = this.data
    cloneRule.create_time = this.create_time
    cloneRule.update_time = this.update_time
    return cloneRule
}

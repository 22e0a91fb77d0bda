package app.rules.store

import app.prisavan.rule.NotificationRuleConfig

fun List<NotificationRuleConfig>.findRuleByPackage(
    packageName: String,
    appVersion: String,
): NotificationRuleConfig? {
    return firstOrNull { it.packageName == packageName }
}

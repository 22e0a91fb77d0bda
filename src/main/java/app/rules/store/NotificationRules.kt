package app.rules.store

import app.prisavan.rule.NotificationRuleConfig

fun List<NotificationRuleConfig>.findRuleByPackage(
    packageName: String,
    appVersion: String,
): NotificationRuleConfig? {
    // The package's rule for this app version, else its first rule.
    return firstOrNull { it.packageName == packageName && it.pageRule?.appVersions?.contains(appVersion) == true }
        ?: firstOrNull { it.packageName == packageName }
}

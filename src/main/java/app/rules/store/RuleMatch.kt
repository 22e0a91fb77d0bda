/*
 * Picks a WebView rule for a package, activity and app version in one of two ways.
 * findMatchingRule uses selectLatestVersion and compareVersions to find the nearest listed version
 * at or below the app version. findRuleForVersion needs an exact string match.
 */
package app.rules.store

import app.prisavan.rule.WebViewRuleConfig

fun List<WebViewRuleConfig>.findMatchingRule(
    packageName: String,
    activityName: String,
    appVersion: String
): WebViewRuleConfig? {
    val matchedRules = filter {
        it.packageName == packageName && it.activityName == activityName
    }
    if (matchedRules.isEmpty()) return null

    // 收集所有版本号，并选出排序后位于当前版本之前的版本
    val allVersions = matchedRules.flatMap { it.pageRules.flatMap { page -> page.appVersions } }
    val sortedVersions = allVersions.selectLatestVersion(appVersion)

    // 如果找不到合适的版本，返回 null
    if (sortedVersions == null) return null

    // 返回第一个包含该版本的规则
    return matchedRules.firstOrNull { config ->
        config.pageRules.any { page ->
            page.appVersions.contains(sortedVersions)
        }
    }
}

fun List<String>.selectLatestVersion(appVersion: String): String? {
    // Example: listed 1.0, 2.0 and 3.0 with app version 2.5 sort to 1.0, 2.0, 2.5, 3.0, so 2.0 is
    // returned.
    val sortedVersions = (this + appVersion).sortedWith { a, b -> compareVersions(a, b) }
    // The appended appVersion is the last of equal versions, so a listed equal version is the one before it.
    val mIndex = sortedVersions.lastIndexOf(appVersion)

    return when {
        mIndex < 0 -> null
        // Index 0 means every listed version sorts above appVersion. appVersion itself is then
        // returned, and since no page lists it, findMatchingRule yields null.
        mIndex == 0 -> sortedVersions.first()
        else -> sortedVersions[mIndex - 1]
    }
}

fun compareVersions(v1: String, v2: String): Int {
    // Segments that are not integers count as 0, so 1.a compares equal to 1.0.
    val v1c = v1.split('.').map { it.toIntOrNull() ?: 0 }
    val v2c = v2.split('.').map { it.toIntOrNull() ?: 0 }

    for ((a, b) in v1c.zip(v2c)) {
        if (a < b) return -1
        if (a > b) return 1
    }

    // When all shared segments are equal, the longer version is greater, so 1.2 sorts before
    // 1.2.0.
    return v1c.size.compareTo(v2c.size)
}

fun List<WebViewRuleConfig>.findRuleForVersion(
    packageName: String,
    activityName: String,
    appVersion: String
): WebViewRuleConfig? {
    return this.firstOrNull { config ->
        config.packageName == packageName &&
                config.activityName == activityName &&
                config.pageRules.any { pageRule ->
                    pageRule.appVersions.contains(appVersion)
                }
    }
}

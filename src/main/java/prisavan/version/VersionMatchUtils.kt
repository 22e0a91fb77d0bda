/*
 * Compares dotted version strings numerically. Uses that comparison to pick, from configured
 * rules, the entry whose supported versions fit an app's version. The app's version name is read
 * from PackageManager.
 */
package prisavan.version

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.framework.ability.config.AutoPrisaVan
import com.oplus.gleanerservice.prisavan.framework.ability.config.ScreenshotRule

object VersionMatchUtils {

    /**
     * 比较两个版本号，支持不同位数，并兼容带有字母后缀的版本。
     * @return -1 → version1 < version2, 0 → version1 == version2, 1 → version1 > version2
     */
    @JvmStatic
    fun compareVersions(version1: String, version2: String): Int {
        val parts1 = parseVersionParts(version1)
        val parts2 = parseVersionParts(version2)

        val maxSize = maxOf(parts1.size, parts2.size)

        for (i in 0 until maxSize) {
            val v1 = parts1.getOrElse(i) { 0 } // 缺失部分补0
            val v2 = parts2.getOrElse(i) { 0 }

            if (v1 > v2) return 1
            if (v1 < v2) return -1
        }

        return 0
    }

    /**
     * 解析版本号字符串，提取前面数字部分并转换为数字列表。
     * 例如：
     *   "14.1.0.33"   → [14, 1, 0, 33]
     *   "16.0.1.710-alpha" → [16, 0, 1, 710]
     *   "16.0.0alpha1"    → [16, 0, 0]
     */
    @JvmStatic
    fun parseVersionParts(version: String): List<Int> {
        return version.split('.').map { part ->
            // 去掉后面字母和其他字符，只取前面的数字部分
            part.takeWhile { it.isDigit() }.ifEmpty { "0" }.toIntOrNull() ?: 0
        }
    }

    /**
     * 遍历所有 targetViewAndVersions，找到最合适的版本
     */
    @JvmStatic
    fun selectTargetView(
        appVersion: String?,
        targetViews: List<AutoPrisaVan.ExtractionRule.TargetViewAndVersions>?
    ): AutoPrisaVan.ExtractionRule.TargetViewAndVersions? {
        if (
            appVersion.isNullOrEmpty() ||
            targetViews.isNullOrEmpty()
        ) {
            return null
        }

        var bestMatch: AutoPrisaVan.ExtractionRule.TargetViewAndVersions? = null

        // Within a target, versions are scanned in order and the scan stops at the first one above
        // appVersion. Any version at or below appVersion marks the target as a match, and later
        // targets overwrite earlier matches. Example: appVersion 14.2 with A [14.0, 15.0] and B
        // [14.5] picks A, since B's only version exceeds 14.2.
        for (target in targetViews) {
            for (version in target.supportVersion) {
                when (compareVersions(appVersion, version)) {
                    -1 -> break
                    1 -> bestMatch = target
                    0 -> {
                        bestMatch = target
                        break
                    }
                }
            }
        }

        return bestMatch
    }

    /**
     * 遍历所有 rule，找到最合适的版本
     */
    @JvmStatic
    fun selectScreenshotRule(
        appVersion: String?,
        rules: List<ScreenshotRule>?
    ): ScreenshotRule? {
        if (appVersion.isNullOrEmpty() || rules.isNullOrEmpty()) {
            return null
        }

        var bestMatch: ScreenshotRule? = null
        // Same selection as selectTargetView: the last rule with a supported version at or below
        // appVersion, reached before any higher version in its list, is returned.
        for (rule in rules) {
            for (version in rule.supportVersion) {
                when (compareVersions(appVersion, version)) {
                    -1 -> break
                    1 -> bestMatch = rule
                    0 -> {
                        bestMatch = rule
                        break
                    }
                }
            }
        }

        return bestMatch
    }

    /**
     * 获取app版本
     */
    fun getAppVersionName(context: Context, pkgName: String): String {
        val packageManager: PackageManager = context.packageManager
        return try {
            val packageInfo: PackageInfo = packageManager.getPackageInfo(pkgName, 0)
            // A missing package or a null versionName both give an empty string, which the select
            // methods treat as no match and answer with null.
            packageInfo.versionName ?: ""
        } catch (e: Exception) {
            LogUtil.logErrorThrowable("VersionMatchUtils", "", e)
            ""
        }
    }
}

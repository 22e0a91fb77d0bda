/*
 * Stores WebView rule configs as JSON strings in a private SharedPreferences file, each keyed
 * package_activity_version with no prefix. addRule writes an entry. getRulesForActivity converts
 * every entry whose key starts with the package and activity. updateRule replaces the entry under
 * an old version key with one under the config's current version. The context is fetched on each
 * call, so the class holds no state.
 */
package app.rules.store

import android.content.Context
import android.content.SharedPreferences
import app.prisavan.rule.WebViewRuleConfig
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import app.extension.jsonToBean
import app.extension.toJson

class WebViewRuleRepo {
    companion object {
        private const val PREF_NAME = "webview_rule_configs"
    }

    fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    public fun addRule(config: WebViewRuleConfig): Boolean {
        val context = BaseApplication.getAppContext()
        // A config with the same package, activity and version overwrites the earlier entry.
        val key = "${config.packageName}_${config.activityName}_${config.configVersion}"
        val value = config.toJson()

        // apply persists in the background, so the true returned below does not depend on the disk
        // write.
        getPreferences(context).edit()
                .putString(key, value)
                .apply()

        LogUtil.logDebug("WebViewRuleConfigDBRepo", "addWebViewRuleConfig success: $key")
        return true
    }

    fun getRulesForActivity(
        packageName: String,
        activityName: String
    ): List<WebViewRuleConfig>? {
        val context = BaseApplication.getAppContext()
        val prefs = getPreferences(context)
        val result = mutableListOf<WebViewRuleConfig>()

        prefs.all.keys.forEach { key ->
            if (key.startsWith("${packageName}_${activityName}_")) {
                // A stored value that converts to null makes the !! throw and ends the scan.
                prefs.getString(key, null)?.let { value ->
                    result.add(value.jsonToBean<WebViewRuleConfig>(WebViewRuleConfig::class.java)!!)
                }
            }
        }
        // When no key matches, the caller gets null rather than an empty list.
        return if (result.isEmpty()) null else result

    }

    public fun updateRule(config: WebViewRuleConfig, configVersion: String): Int {
        val context = BaseApplication.getAppContext()
        LogUtil.logDebug("WebViewRuleConfigDBRepo", "updateWebViewRuleConfig : ${
            config.toJson()
        }")

        val key = "${config.packageName}_${config.activityName}_${config.configVersion}"
        val value = config.toJson()
        // The entry stored under the old version is replaced, as an update of its row would.
        val success = getPreferences(context).edit()
                .remove("${config.packageName}_${config.activityName}_$configVersion")
                .putString(key, value)
                .commit()

        // commit is synchronous, and 1 is returned even if nothing was stored under configVersion.
        if (success) {
            LogUtil.logDebug("WebViewRuleConfigDBRepo", "updateWebViewRuleConfig success: $key")
            return 1
        }

        return 0
    }
}

/*
 * Stores notification rule configs as JSON strings in one private SharedPreferences file, each
 * under a key built from a fixed prefix, the package name and the config version. addRule writes
 * one entry. getRulesForPackage scans all keys for the package's prefix and converts the matching
 * values back to configs. updateRule moves an entry from an old version key to the config's
 * current one. Every call fetches the application context itself, so the class holds no state of
 * its own.
 */
package app.rules.store

import android.content.Context
import android.content.SharedPreferences
import app.prisavan.rule.NotificationRuleConfig
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import app.extension.jsonToBean
import app.extension.toJson

class NotificationRuleRepo {
    companion object {
        private const val PREF_NAME = "notification_rule_configs"
        private const val KEY_PREFIX = "notification_rule_config_"
    }

    public fun addRule(config: NotificationRuleConfig): Boolean {
        val context = BaseApplication.getAppContext()
        // The same package and version always give the same key, so a second add with them
        // overwrites the first entry.
        val key = "${KEY_PREFIX}${config.packageName}_${config.configVersion}"
        val value = config.toJson()

        // apply writes to disk in the background, so the true returned below does not depend on
        // that write.
        getPreferences(context).edit()
                .putString(key, value)
                .apply()

        LogUtil.logDebug("NotificationRuleConfigDBRepo", "addNotificationRuleConfig success: $key")
        return true
    }

    fun getRulesForPackage(packageName: String): List<NotificationRuleConfig>? {
        val context = BaseApplication.getAppContext()
        val prefs = getPreferences(context)
        val result = mutableListOf<NotificationRuleConfig>()

        prefs.all.keys.forEach { key ->
            if (key.startsWith("${KEY_PREFIX}${packageName}_")) {
                // A stored value that converts to null makes the !! throw, which ends the whole
                // scan.
                prefs.getString(key, null)?.let { value ->
                    result.add(value.jsonToBean<NotificationRuleConfig>(NotificationRuleConfig::class.java)!!)
                }
            }
        }
        return if (result.isEmpty()) null else result
    }

    fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    public fun updateRule(config: NotificationRuleConfig, configVersion: String): Int {
        val context = BaseApplication.getAppContext()
        LogUtil.logDebug("NotificationRuleConfigDBRepo", "updateNotificationRuleConfig : ${
            config.toJson()
        }")
        val key = "${KEY_PREFIX}${config.packageName}_${config.configVersion}"
        val value = config.toJson()

        // The entry stored under the old version is replaced, as an update of its row would.
        val success = getPreferences(context).edit()
                .remove("${KEY_PREFIX}${config.packageName}_$configVersion")
                .putString(key, value)
                .commit()

        // commit blocks until the write finishes, and 1 is returned even when no entry existed
        // under configVersion.
        if (success) {
            LogUtil.logDebug("NotificationRuleConfigDBRepo", "updateNotificationRuleConfig success: $key")
            return 1
        }
        return 0
    }
}

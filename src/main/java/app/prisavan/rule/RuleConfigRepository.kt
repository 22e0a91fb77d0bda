/*
 * Resolves a rule config for a package, activity and app version by trying three sources in turn:
 * the local database, then the HTTP service, then rules bundled in assets. A database hit is
 * returned at once, and a background refresh from the network runs on the repository's own IO
 * scope. Network or asset results are returned to the caller and written to the database in the
 * background. The updateStatus map is shared by the refresh calls and stops further refreshes for
 * a page once the server answers with code -1300. Network, asset and database errors are logged
 * and lead to null results or dropped background work.
 */
package app.prisavan.rule

import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.framework.ability.extract.rule.db.RuleConfigRepository as RuleConfigDbRepo
import com.oplus.gleanerservice.prisavan.framework.ability.extract.rule.http.RuleConfigHttpRepo
import app.rule.AssetsRuleLoader
import app.rule.findExactRule
import app.rule.selectRule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

class RuleConfigRepository {

    /**
     * Both repositories are built on first use by the factory objects at the bottom of the class,
     * so no instance is created until a call needs it.
     */
    private val httpApiLazy by lazy(HttpApiFactory)
    private val dbDaoLazy by lazy(DbDaoFactory)

    /**
     * Keyed by the plain concatenation of package and activity name, so all app versions of a page
     * share one entry; true means background refresh is skipped.
     */
    private val updateStatus: MutableMap<String, Boolean> = ConcurrentHashMap()
    /**
     * SupervisorJob keeps one failed save or refresh from cancelling the other jobs in this scope.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun getHttpApi(): RuleConfigHttpRepo = httpApiLazy

    private fun getDbDao(): RuleConfigDbRepo = dbDaoLazy

    /**
     * Returns null only when the database, the network and the assets all miss; for example, an
     * empty database with the network down falls through to the bundled rules.
     */
    suspend fun getRuleConfig(packageName: String, activityName: String, appVersion: String): RuleConfig? {
        LogUtil.logDebug(TAG, "getRuleConfig, PN: $packageName, AN: $activityName, V: $appVersion")

        var ruleConfig = getDbDao()
            .getRuleConfig(packageName, activityName, appVersion)

        // With no row for this exact version, the page's stored rules are passed to selectRule,
        // which chooses among them.
        if (ruleConfig == null) {
            ruleConfig = getDbDao().getRuleConfigs(packageName, activityName)?.let {
                it.selectRule(packageName, activityName, appVersion)
            }
        }

        // The cached rule is returned without waiting for the network; its updateTime goes to the
        // server with the refresh request.
        if (ruleConfig != null) {
            launchNetworkUpdate(packageName, activityName, appVersion, ruleConfig.updateTime)
            return ruleConfig
        }

        // The caller does not wait for the database write, so an immediate second call can still
        // miss the database.
        var rs: RuleConfig? = fetchNetworkConfig(packageName, activityName, appVersion)
        if (rs != null) {
            launchDbSave(rs)
            return rs
        }

        rs = findAssetsConfig(packageName, activityName, appVersion)
        if (rs != null) {
            launchDbSave(rs)
        }

        return rs
    }

    private suspend fun fetchNetworkConfig(packageName: String, activityName: String, appVersion: String): RuleConfig? {
        LogUtil.logDebug(TAG, "fetchNetworkConfig")

        return try {
            val ruleConfigResponse = getHttpApi().getRuleConfig(packageName, activityName, appVersion, null)
            // Only code 200 yields data; any other code, including -1300, gives null here.
            return if (ruleConfigResponse.code == 200) {
                ruleConfigResponse.data
            } else {
                null
            }
        } catch (e: Exception) {
            LogUtil.logErrorDetail(TAG, "fetchNetworkConfig error. ${e.message}")
            null
        }
    }

    private fun findAssetsConfig(packageName: String, activityName: String, appVersion: String): RuleConfig? {
        LogUtil.logDebug(TAG, "findAssertsConfig")

        return try {
            // All bundled rules are loaded on every call, and an exact match takes precedence over
            // selectRule.
            val ruleConfigs = AssetsRuleLoader.loadRules(BaseApplication.getAppContext())
            ruleConfigs.findExactRule(packageName, activityName, appVersion)
                ?: ruleConfigs.selectRule(packageName, activityName, appVersion)
        } catch (e: Exception) {
            LogUtil.logErrorDetail(TAG, "findMatchingAssetsConfig error. ${e.message}")
            null
        }
    }

    /**
     * Fire-and-forget: a failed insert is only logged and never reaches the caller.
     */
    private fun launchDbSave(ruleConfig: RuleConfig) {
        LogUtil.logDebug(TAG, "launchDbSave")

        scope.launch {
            try {
                getDbDao().addRuleConfig(ruleConfig)
            } catch (e: Exception) {
                LogUtil.logErrorDetail(TAG, "launchDbSave error. ${e.message}")
            }
        }
    }

    private fun launchNetworkUpdate(packageName: String, activityName: String, appVersion: String, updateTime: String?) {
        LogUtil.logDebug(TAG, "launchNetworkUpdate")

        // Once a page is flagged, it is not refreshed again by this instance, because the flag can
        // only be reset by a refresh that no longer runs.
        if (updateStatus[packageName + activityName] == true) {
            LogUtil.logWarn(TAG, "no need update rule.")
            return
        }

        scope.launch {
            try {
                val ruleConfigResponse = getHttpApi().getRuleConfig(packageName, activityName, appVersion, updateTime)
                LogUtil.logDebug(TAG, "http rule, code: ${ruleConfigResponse.code}, msg: ${ruleConfigResponse.msg}")

                // code -1300 marks the rule as needing no further updates for this page
                updateStatus[packageName + activityName] = (ruleConfigResponse.code == -1300)

                val ruleConfig = if (ruleConfigResponse.code == 200) {
                    ruleConfigResponse.data
                } else {
                    null
                } ?: return@launch

                // When the update reports no affected rows (0 or less), the rule is inserted as a
                // new row instead.
                val update = getDbDao().updateRuleConfig(ruleConfig, ruleConfig.configVersion)

                if (update <= 0) {
                    getDbDao().addRuleConfig(ruleConfig)
                }
            } catch (e: Exception) {
                LogUtil.logErrorDetail(TAG, "launchNetworkUpdate error. ${e.message}")
            }
        }
    }

    /**
     * Function objects passed to lazy above; each call builds a new repository, and lazy runs each
     * one once per instance.
     */
    private object DbDaoFactory : () -> RuleConfigDbRepo {
        override fun invoke(): RuleConfigDbRepo {
            return RuleConfigDbRepo()
        }
    }

    private object HttpApiFactory : () -> RuleConfigHttpRepo {
        override fun invoke(): RuleConfigHttpRepo {
            return RuleConfigHttpRepo()
        }
    }

    companion object {
        private const val TAG = "RuleConfigRepository"
    }
}

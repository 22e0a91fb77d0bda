/*
 * Resolves the page rule for a package, activity and app version by trying the local rule store
 * first, then the rule server, then rules bundled with the app's assets. A stored hit is returned
 * at once, and a background refresh asks the server for anything newer than that config's update
 * time. A server or assets hit is returned and written to the store in the background. Background
 * refreshes stop for a package and activity once the server answers -1300.
 */
package app.prisavan.rule

import app.rules.store.WebViewRuleRepo
import app.rules.store.findMatchingRule
import app.rules.store.findRuleForVersion
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.framework.ability.extract.rule.http.RuleConfigHttpRepo
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import payment.config.WebViewRuleConfigLoader

class WebViewRuleConfigRepository {

    companion object {
        private const val TAG = "WebViewRuleConfigRepository"
    }

    private val webViewRuleDao: WebViewRuleRepo by lazy { WebViewRuleRepo() }
    private val httpService: RuleConfigHttpRepo by lazy { RuleConfigHttpRepo() }
    /**
     * The SupervisorJob lets a failed save or refresh fail alone without cancelling the shared
     * scope, so later tasks can still run.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Map<package+activity, 是否不允许更新>
    private val networkUpdateFlags: MutableMap<String, Boolean> = ConcurrentHashMap()

    /**
     * Only code 200 counts as success and any other code yields null, so the caller falls back to
     * assets; unlike the refresh, no update time is sent.
     */
    private suspend fun fetchWebViewNetworkConfig(packageName: String, activityName: String, appVersion: String): WebViewRuleConfig? {
        LogUtil.d(TAG, "fetchWebViewNetworkConfig")
        val result = httpService.getWebViewRuleConfig(packageName, activityName, appVersion, null)
        if (result.code == 200) {
            return result.data as WebViewRuleConfig?
        }
        return null
    }

    /**
     * Prefers a rule for the exact app version, then any rule findMatchingRule accepts.
     */
    private fun findWebViewAssetsConfig(packageName: String, activityName: String, appVersion: String): WebViewRuleConfig? {
        LogUtil.d(TAG, "findWebViewAssetsConfig")
        val context = BaseApplication.getAppContext()
        val localRules: List<WebViewRuleConfig> = WebViewRuleConfigLoader.loadWebViewRules(context)
        return localRules.findRuleForVersion(packageName, activityName, appVersion)
            ?: localRules.findMatchingRule(packageName, activityName, appVersion)
    }

    suspend fun getWebViewPageRule(packageName: String, activityName: String, appVersion: String): WebViewPageRule? {
        LogUtil.d(TAG, "getWebViewPageRule, PN: $packageName, AN: $activityName, V: $appVersion")
        // Uses the same two-step lookup on the stored rules for this activity: exact version
        // first, then findMatchingRule.
        var config = webViewRuleDao.getRulesForActivity(packageName, activityName)?.findRuleForVersion(packageName, activityName, appVersion)
        if (config == null) {
            config = webViewRuleDao.getRulesForActivity(packageName, activityName)?.findMatchingRule(packageName, activityName, appVersion)
        }
        if (config != null) {
            launchWebViewNetworkUpdate(packageName, activityName, appVersion, config.updateTime, config.configVersion)
            // Only the first page rule is used, so a found config with an empty list returns null
            // without a network fetch.
            return config.pageRules.firstOrNull()
        } else {
            val networkConfig = fetchWebViewNetworkConfig(packageName, activityName, appVersion)
            if (networkConfig != null) {
                launchWebViewDbSave(networkConfig)
                return networkConfig.pageRules.firstOrNull()
            }
            val assetsConfig = findWebViewAssetsConfig(packageName, activityName, appVersion)
            if (assetsConfig != null) {
                launchWebViewDbSave(assetsConfig)
                return assetsConfig.pageRules.firstOrNull()
            }
            return null
        }
    }

    private fun launchWebViewDbSave(config: WebViewRuleConfig) {
        LogUtil.d(TAG, "launchWebViewDbSave")
        coroutineScope.launch {
            webViewRuleDao.addRule(config)
        }
    }

    private fun launchWebViewNetworkUpdate(
        packageName: String,
        activityName: String,
        appVersion: String,
        updateTime: String,
        configVersion: String,
    ) {
        LogUtil.d(TAG, "launchWebViewNetworkUpdate")
        // Only a stored true skips the refresh; a missing key or false both proceed, so the first
        // lookup for an activity always refreshes.
        if (networkUpdateFlags[packageName + activityName] == true) {
            LogUtil.w(TAG, "no need update webview rule.")
            return
        }
        coroutineScope.launch {
            val result = httpService.getWebViewRuleConfig(packageName, activityName, appVersion, updateTime)
            LogUtil.d(TAG, "http webView rule, code: ${result.code}, msg: ${result.msg}")
            // 返回 -1300 时不再发起更新
            networkUpdateFlags[packageName + activityName] = result.code == -1300
            if (result.code == 200 && result.data != null) {
                // Updates the stored row matched by the cached config's version; when no row
                // changes, the new config is inserted instead.
                val changedRows = webViewRuleDao.updateRule(result.data as WebViewRuleConfig, configVersion)
                if (changedRows <= 0) {
                    webViewRuleDao.addRule(result.data as WebViewRuleConfig)
                }
            }
        }
    }
}

/*
 * Resolves the notification page rule for a package and app version by trying the local rule store
 * first, then the remote service, then the rules bundled with the app. A store hit is returned at
 * once while a background coroutine asks the server for a newer rule and updates or inserts it.
 * Hits from the network or the bundle are saved to the store in the background. All background
 * work runs on one Default-dispatcher scope, and a per-package flag stops further remote checks
 * once the server answers -1300.
 */
package app.prisavan.rule

import app.rules.store.NotificationRuleRepo
import app.rules.store.findRuleByPackage
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.framework.ability.extract.rule.http.RuleConfigHttpRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import payment.config.NotificationRuleConfigLoader

/**
 * Each instance owns its own store wrapper, HTTP repo, scope and flag map, so update flags are not
 * shared between instances.
 */
class NotificationRuleConfigRepository {
    companion object {
        private const val TAG = "NotificationRuleConfigRepository"
    }

    /**
     * 规则数据库
     */
    private val ruleDao by lazy { NotificationRuleRepo() }
    /**
     * 远程规则服务
     */
    private val httpService by lazy { RuleConfigHttpRepo() }
    /**
     * 保存和更新规则用的协程作用域
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Default)
    /**
     * 更新标记，key: APP包名，value：是否需要更新，true：不需要更新，false：需要更新
     */
    private val updateFlags = ConcurrentHashMap<String, Boolean>()

    /**
     * 从网络获取配置，返回码不是200时返回null
     */
    private suspend fun fetchNotificationNetworkConfig(
        packageName: String,
        appVersion: String
    ): NotificationRuleConfig? {
        LogUtil.logDebug(TAG, "fetchNotificationNetworkConfig")
        // The third argument is null here, whereas the background refresh passes the stored
        // updateTime.
        val possibleRuleConfig = httpService.getNotificationRuleConfig(packageName, appVersion, null)
        // Any code other than 200, including -1300, gives null, and so does a 200 with null data;
        // the caller then falls back to the bundled rules.
        return if (possibleRuleConfig.code != 200) { null } else {
            possibleRuleConfig.data
        }
    }

    /**
     * 使用内置包提供的规则配置
     */
    private fun findNotificationAssetsConfig(
        packageName: String,
        appVersion: String
    ): NotificationRuleConfig? {
        LogUtil.logDebug(TAG, "findNotificationAssetsConfig")
        // Reached only after both the store and the network have come up empty.
        val possibleRuleConfig = NotificationRuleConfigLoader.loadNotificationRules(
            BaseApplication.getAppContext()
        )
        return possibleRuleConfig.findRuleByPackage(packageName, appVersion)
    }

    /**
     * 通过包名和版本号来获取规则
     * @param packageName String APP包名
     * @param appVersion String APP版本号
     */
    suspend fun getNotificationPageRule(
        packageName: String,
        appVersion: String
    ): NotificationPageRule? {
        LogUtil.logDebug(TAG, "getNotificationPageRule, PN: $packageName, V: $appVersion")
        var possibleRuleConfig: NotificationRuleConfig?
        val dbRuleConfigList = ruleDao.getRulesForPackage(packageName)
        // A null list from the store, or a null from findRuleByPackage for this version, sends the
        // lookup on to the network.
        possibleRuleConfig = if (dbRuleConfigList != null) {
            dbRuleConfigList.findRuleByPackage(packageName, appVersion)
        } else {
            null
        }
        if (possibleRuleConfig != null) {
            // The stored rule is returned right away; the refresh only affects later calls and
            // receives the stored updateTime and configVersion.
            launchNotificationNetworkUpdate(
                packageName, appVersion, possibleRuleConfig.updateTime, possibleRuleConfig.configVersion
            )
        } else {
            possibleRuleConfig = fetchNotificationNetworkConfig(packageName, appVersion)
            if (possibleRuleConfig != null) {
                // The save runs in the background, so the rule is returned before the insert
                // finishes.
                launchNotificationDbSave(possibleRuleConfig)
            } else {
                possibleRuleConfig = findNotificationAssetsConfig(packageName, appVersion)
                if (possibleRuleConfig != null) {
                    // Bundled rules are copied into the store as well, so later calls can find
                    // them there.
                    launchNotificationDbSave(possibleRuleConfig)
                }
            }
        }
        // Null when all three sources fail, or when the chosen config's pageRule could not be
        // parsed and was set to null by the deserializer.
        return possibleRuleConfig?.pageRule
    }

    private fun launchNotificationDbSave(config: NotificationRuleConfig) {
        LogUtil.logDebug(TAG, "launchNotificationDbSave")
        // Returns at once; the insert runs on the Default dispatcher and its outcome is not
        // reported to the caller.
        scope.launch { ruleDao.addRule(config) }
    }

    /**
     * 后台从网络拉取新规则，返回码-1300时记录为不需要更新；
     * 更新数据库中的规则，未更新到任何记录时新增
     */
    private fun launchNotificationNetworkUpdate(
        packageName: String,
        appVersion: String,
        updateTime: String,
        configVersion: String
    ) {
        LogUtil.logDebug(TAG, "launchNotificationNetworkUpdate")
        val updateFlag = updateFlags[packageName]
        // A flag of true, left by an earlier -1300 answer, skips the request; a missing or false
        // flag lets it run.
        if (updateFlag != null && updateFlag) {
            LogUtil.logWarn(TAG, "no need update notification rule.")
            return
        }

        scope.launch {
            val possibleRuleConfig = httpService.getNotificationRuleConfig(
                packageName, appVersion, updateTime
            )
            LogUtil.logDebug(TAG, "http notification rule, code: ${possibleRuleConfig.code}, msg: ${possibleRuleConfig.msg}")
            // Every response overwrites the flag: -1300 sets it to true, and since no request is
            // made after that, it stays true for this instance; any other code resets it to false
            // so the next lookup checks again.
            updateFlags[packageName] = possibleRuleConfig.code == -1300
            if (possibleRuleConfig.code == 200) {
                possibleRuleConfig.data?.let {
                    // updateRule receives the configVersion read from the stored rule, not the
                    // fetched one; a count of 0 or less means no record was updated, so the
                    // fetched rule is inserted instead.
                    val count = ruleDao.updateRule(it, configVersion)
                    if (count <= 0) {
                        ruleDao.addRule(it)
                    }
                }
            }
        }
    }
}

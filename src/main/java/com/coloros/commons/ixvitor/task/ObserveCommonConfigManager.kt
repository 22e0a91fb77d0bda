/*
 * Checks an id or origin id against a whitelist config built from a bundled asset JSON and a
 * network scene query, keeping whichever parsed config wins and caching it. init must run before
 * isInWechatAppWhiteList, because reading the lateinit appContext throws when it is unset.
 */
package com.coloros.commons.ixvitor.task

import android.content.Context
import com.coloros.commons.LogUtil
import app.scene.TelneVelManager
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.lang.reflect.Type

object ObserveCommonConfigManager {
    private val mutex = Mutex()
    private var cachedConfig: BaseConfig<AppletConfig>? = null
    lateinit var appContext: Context

    fun init(context: Context) {
        // Only the first call stores a context, and it stores the application context; later calls
        // are ignored.
        if (!::appContext.isInitialized) {
            appContext = context.applicationContext
            LogUtil.logDebug("ObserveCommonConfigManager", "ObserveCommonConfigManager initialized with ApplicationContext.")
        }
    }

    suspend fun fetchConfigFromNet(cfg : String): String {
        return withContext(Dispatchers.IO) {
            // The mutex lets one scene query run at a time; the result is the ext of the last
            // scene, or an empty string when the list is null or empty or ext is null.
            mutex.withLock {
                TelneVelManager.queryScenes(cfg).apply {
                    LogUtil.logDebug(
                        "ObserveCommonConfigManager",
                        "getConfigFromNet: sceneRules: ${this?.map { it.pageControlName }}"
                    )
                }?.lastOrNull()?.ext ?: ""
            }
        }
    }

    fun <T> parseConfig(jsonString: String?, typeToken: Type): BaseConfig<T>? {
        // Null, empty or whitespace-only input and any Gson exception all give null, so callers
        // need only a null check.
        if (jsonString.isNullOrBlank()) return null
        return try {
            val gson = Gson()
            gson.fromJson(jsonString, typeToken)
        } catch (e: Throwable) {
            LogUtil.logErrorDetail("ObserveCommonConfigManager", "parseConfig error: ${e.message}")
            null
        }
    }

    fun readAssetFile(context: Context, fileName: String): String? {
        return try {
            val inputStream = context.assets.open(fileName)
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            String(buffer, Charsets.UTF_8)
        } catch (ex: Throwable) {
            LogUtil.logErrorDetail("ObserveCommonConfigManager", "getJsonDataFromAsset error: ${ex.message}")
            null
        }
    }

    suspend fun isInWechatAppWhiteList(id: String? = null, originId: String? = null): Boolean {
        LogUtil.logInfo("ObserveCommonConfigManager", "query id: $id")
        val config = loadWechatWhiteList(appContext)
        LogUtil.logInfo("ObserveCommonConfigManager", "white list config: $config")
        // When id is given only item.id is compared and originId is ignored; originId is used only
        // when id is null, and both null gives false.
        return config?.config?.any { item ->
            id?.let { item.id == it} ?: originId?.let { item.originId == it} ?: false
        } ?: false
    }


    private suspend fun loadWechatWhiteList(context: Context): BaseConfig<AppletConfig>? {
        //白名单为静态配置，只加载一次
        cachedConfig?.let {
          return it
        }
        val assetConfigJson = readAssetFile(context, "ixviTor/applet-wechat-observe-config.json")
        val netConfig : String = fetchConfigFromNet("prisaVan_monitor")
        val assetConfig : BaseConfig<AppletConfig>? = assetConfigJson?.let { parseConfig(it, AssetConfigType().type) }
        val netConfigParse : BaseConfig<AppletConfig>? = parseConfig(netConfig, NetConfigType().type)
        // The network config wins only if it parsed and the asset config is missing or has a
        // strictly lower version: asset 3 with network 4 uses network, 3 with 3 uses asset. A null
        // result is cached too, so the next call loads again.
        return (if (netConfigParse!=null && (assetConfig==null ||(netConfigParse.version>assetConfig.version))) {
            LogUtil.logDebug("ObserveCommonConfigManager", "use network config")
            netConfigParse
        } else {
            assetConfig?.let {
                LogUtil.logDebug("ObserveCommonConfigManager", "use asset config")
                assetConfig
            }
        }).also { item ->
            cachedConfig = item
        }
    }

}

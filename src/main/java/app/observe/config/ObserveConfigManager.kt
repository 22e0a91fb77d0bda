/*
 * Supplies observation configs through layered fallbacks: in-memory fields, a database cache, a
 * remote rule API and bundled asset JSON. Basic toggles and refresh configs go through readConfig,
 * which parses a scene rule's ext string from getConfigFromNet and falls back to an asset file.
 * Per-scene configs go through getObserveSceneConfigFromNet, which reuses a database entry still
 * inside its freshness window and otherwise posts to the rule API. It stores any parsed result and
 * falls back to the stored entry when the request or parsing fails. readObserveConfigByType routes
 * a type string to the matching reader. A null load result leaves the in-memory field null, so the
 * next call loads again.
 */
package app.observe.config

import android.content.Context
import app.launch.ObserveLog
import app.launch.ObserveUtils
import app.observe.status.ObserveType
import app.scene.TelneVelManager
import com.coloros.commons.ixvitor.task.ObserveCommonConfigManager
import com.oplus.ixvitor.config.PickUpCodeObserveConfig
import com.oplus.ixvitor.utils.network.h5parse.LocalConfigRepository
import com.oplus.ixvitor.utils.network.h5parse.NetConfigResult
import com.oplus.gleanerservice.prisavan.framework.ability.extract.rule.http.RuleConfigPostParam
import config.NetConfigEntity
import config.RuleNetworkProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 监控配置管理类：管理监测任务的远程配置拉取、本地缓存、默认值兜底
 * 集成网络配置、数据库缓存、本地配置为一体
 */
object ObserveConfigManager {

    private const val TAG = "ObserveConfigManager"

    private var appContext: Context? = null

    // 机票航班价格监控远程静态配置
    private var flightConfig: FlightObserveConfig? = null

    // 体育赛事监控远程静态配置
    private var sportConfig: SportObserveConfig? = null

    // TT车远程静态配置
    private var ttTaxiConfig: TTTaxiObserveConfig? = null

    // 普通流式界面监控远程配置
    private var refreshConfig: RefreshConfigWrapper? = null

    // 基础支持配置项
    private var basicConfig: IxviTorBasicConfig? = null

    private val gson: Gson by lazy { Gson() }

    /**
     * 读取取件码 H5 查询规则配置
     */
    suspend fun fetchPageRules(
        activityName: String,
        sceneName: String = "pickupCodeH5Query",
        packageName: String = "com.tencent.mm",
        configVersion: String = "1",
        updateTime: String = ""
    ): PickupCodeOderH5ParseConfig? {
        // parseRuleConfig reads pageRule as a list of queries; if it returns null,
        // getObserveSceneConfigFromNet still tries parseConfigFromPageRule on the same response
        // data.
        return getObserveSceneConfigFromNet(
            activityName = activityName,
            sceneName = sceneName,
            packageName = packageName,
            configVersion = configVersion,
            updateTime = updateTime,
            configClass = PickupCodeOderH5ParseConfig::class.java,
            parseResponse = { parseRuleConfig(it) }
        )
    }

    fun init(context: Context) {
        // Only the first call stores a context and later calls are ignored. Keeping the
        // application context means the singleton never holds on to an Activity.
        if (appContext == null) {
            appContext = context.applicationContext
            ObserveLog.debug(TAG, "ObserveConfigManager initialized with ApplicationContext.")
        }
    }

    /**
     * 加载基础配置。
     *
     * @return 基础支持配置。
     */
    suspend fun loadBasicConfig(): IxviTorBasicConfig? {
        // The field is set only once a load returns non-null. If both the network and the asset
        // read fail, it stays null and the next call tries again.
        if (basicConfig == null) {
            basicConfig =
                readConfig("observe_config", IxviTorBasicConfig::class.java, "observe-config.json")
        }
        ObserveLog.info(TAG, "loadBasicConfig: basic config = $basicConfig")
        return basicConfig
    }

    /**
     * 根据业务类型判断监测开关是否开启。
     *
     * @param type 类型。
     * @return 是否开启。
     */
    suspend fun isObserveToggleEnabled(type: String): Boolean {
        val config = loadBasicConfig()
        ObserveLog.info(TAG, "isObserveToggleEnabled: type = $type, cachedRuntimeConfig = $config")
        // The first settings entry whose scene equals type decides the result. A missing config,
        // null settings or no match all give false.
        val observeScene = config?.settings?.firstOrNull { it.scene == type }
        return observeScene?.isEnabled() ?: false
    }

    /**
     * 根据业务类型判断是否启用 useFold。
     *
     * @param type 类型。
     * @return 是否启用。
     */
    suspend fun isObserveUseFoldEnabled(type: String): Boolean {
        val config = loadBasicConfig()
        ObserveLog.info(TAG, "isObserveUseFoldEnabled: type = $type, config = $config")
        val observeScene = config?.settings?.firstOrNull { it.scene == type }
        return if (observeScene != null) {
            observeScene.isUseFold()
        } else {
            false
        }
    }

    /**
     * 读取指定类型的具体配置。
     * 统一管理不同类型 ObserveType 的配置拉取逻辑。
     *
     * @param type 任务类型。
     * @param appId 应用ID。
     * @return 读取到的对应配置实体，如果未知类型或拉取失败则返回 null。
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun <T> readObserveConfigByType(type: String, appId: String = ""): T? {
        // Each branch fixes the concrete result type, and the unchecked cast below does not check
        // it. The caller's T must match the branch, e.g. TYPE_SPORT_EVENT needs T =
        // SportObserveConfig.
        val config = when (type) {
            ObserveType.TYPE_AIR_TICKET_PRICE.value -> {
                readFlightObserveConfigInternal()
            }
            ObserveType.TYPE_SPORT_EVENT.value -> {
                readSportObserveConfigInternal()
            }
            ObserveType.TYPE_PICKUP_CODE.value -> {
                readPickupCodeObserveConfigInternal()
            }
            ObserveType.TYPE_TEAM_TALK_TAXI.value -> {
                readTTTaxiObserveConfig()
            }
            "pickupCodeH5Query" -> {
                // appId is passed as the activityName, and every other rule parameter takes
                // fetchPageRules' defaults.
                fetchPageRules(appId)
            }

            else -> {
                ObserveLog.error(TAG, "readObserveConfigByType: unsupported type=$type")
                // Unknown types return early, before any database or network access.
                return null
            }
        }

        return config as T?
    }

    /**
     * 读取取件码监控配置
     */
    suspend fun readPickupCodeObserveConfigInternal(
        activityName: String = "pickupCodeObserveConfig", // 远程配置的activityName，需要与远端配置对应
        sceneName: String = "pickupCodeObserveConfig", // 远程配置的sceneName，需要与远端配置对应
        packageName: String = ObserveUtils.getAppContext().packageName,
        configVersion: String = "1",
        updateTime: String = ""
    ): PickUpCodeObserveConfig? {
        // This reader has no in-memory field, so every call goes through the database freshness
        // check and possibly the network.
        var config = getObserveSceneConfigFromNet(
            activityName = activityName,
            sceneName = sceneName,
            packageName = packageName,
            configVersion = configVersion,
            updateTime = updateTime,
            configClass = PickUpCodeObserveConfig::class.java
        )
        // The asset fallback is parsed but not written to the database. A missing or malformed
        // asset makes runCatching yield null.
        if (config == null) {
            val assetJson = ObserveCommonConfigManager.readAssetFile(
                ObserveUtils.getAppContext(),
                "pickup-code-observe-config.json"
            )
            ObserveLog.info(TAG, "readPickupCodeObserveConfigInternal: assetJson = $assetJson")
            config = runCatching {
                gson.fromJson(assetJson, PickUpCodeObserveConfig::class.java)
            }.getOrNull()
        }
        return config
    }

    /**
     * 读取体育赛事监控配置
     */
    private suspend fun readSportObserveConfigInternal(): SportObserveConfig? {
        val activityName = ObserveType.TYPE_SPORT_EVENT.value
        val sceneName = "sportObserveConfig"
        val packageName = "com.sankuai.meituan"
        val cached = sportConfig
        ObserveLog.info(
            TAG,
            "readObserveConfigInternal: activityName = $activityName, sceneName = $sceneName, packageName = $packageName"
        )
        // The memory cache is checked before any I/O. Only a database or network result is cached,
        // and there is no asset fallback, so this returns null when both fail.
        if (cached != null) {
            ObserveLog.debug(TAG, "readObserveConfigInternal: read $sceneName Config hit cache")
            return cached
        }
        val config = getObserveSceneConfigFromNet(
            activityName = activityName,
            sceneName = sceneName,
            packageName = packageName,
            configClass = SportObserveConfig::class.java
        )
        config?.let { sportConfig = it }
        return config
    }

    /**
     * 读取机票监控配置
     */
    private suspend fun readFlightObserveConfigInternal(): FlightObserveConfig? {
        val activityName = ObserveType.TYPE_AIR_TICKET_PRICE.value
        val sceneName = "flightObserveConfig"
        val packageName = "com.sankuai.meituan"
        val cached = flightConfig
        ObserveLog.info(
            TAG,
            "readObserveConfigInternal: activityName = $activityName, sceneName = $sceneName, packageName = $packageName"
        )
        if (cached != null) {
            ObserveLog.debug(TAG, "readObserveConfigInternal: read $sceneName Config hit cache")
            return cached
        }
        val config = getObserveSceneConfigFromNet(
            activityName = activityName,
            sceneName = sceneName,
            packageName = packageName,
            configClass = FlightObserveConfig::class.java
        )
        config?.let { flightConfig = it }
        return config
    }

    /**
     * 读取TT车配置
     */
    suspend fun readTTTaxiObserveConfig(): TTTaxiObserveConfig? {
        // The cache also holds an asset-derived config (set below). Once one is stored, later
        // calls in this process skip the network.
        ttTaxiConfig?.let { return it }
        var config = getObserveSceneConfigFromNet(
            activityName = ObserveType.TYPE_TEAM_TALK_TAXI.value,
            sceneName = "ttTaxiObserveConfig",
            packageName = "com.teamtalk.im",
            configVersion = "1",
            updateTime = "",
            configClass = TTTaxiObserveConfig::class.java,
            parseResponse = null
        )
        if (config == null) {
            // 网络配置为空时读取本地assets默认json配置文件
            val json = ObserveCommonConfigManager.readAssetFile(ObserveUtils.getAppContext(), "tt-taxi-observe-config.json")
            ObserveLog.info(TAG, "Net config is null readObserveConfigFromAssets: assetJson = $json")
            config = runCatching {
                gson.fromJson(json, TTTaxiObserveConfig::class.java)
            }.getOrNull()
        }
        if (config != null) {
            ttTaxiConfig = config
        }
        return config
    }

    /**
     * 保存配置到本地数据库
     */
    private suspend fun saveLocalConfig(
        activityName: String,
        sceneName: String,
        packageName: String,
        version: String,
        content: String
    ) {
        // Empty content is not stored, so an empty cache row is never written.
        if (content.isEmpty()) return
        runCatching {
            // updateTimeMillis records the write time. queryLocalConfig later copies it into
            // updateTime, and that value drives the freshness check.
            val cacheItem = NetConfigEntity(
                activityName = activityName,
                scene = sceneName,
                packageName = packageName,
                configVersion = version,
                content = content,
                updateTimeMillis = System.currentTimeMillis()
            )
            LocalConfigRepository.saveConfig(cacheItem)
            ObserveLog.info(
                TAG,
                "saveLocalConfig: save config success, sceneName = $sceneName, activityName = $activityName, version = $version, packageName = $packageName, content = $content"
            )
        }.onFailure {
            ObserveLog.errorWithThrowable(TAG, "saveLocalConfig failed: ${it.message}", it)
        }
    }

    /**
     * 互斥锁：保证场景规则读取串行执行
     */
    private val mutex = Mutex()

    /**
     * 从网络获取配置数据 (仅拉取数据，不内置解析兜底)
     *
     * @param cfg 业务场景配置名称
     * @return 原始配置 JSON 字符串（如果没有对应规则则返回空字符串）
     */
    suspend fun getConfigFromNet(cfg: String): String = withContext(Dispatchers.IO) {
        // The lock makes concurrent callers query the scene rules one at a time.
        mutex.withLock {
            val sceneRules = TelneVelManager.queryScenes(cfg)
            ObserveLog.debug(TAG, "getConfigFromNet: sceneRules: ${sceneRules?.map { it.pageControlName }}")
            // Takes the first matching scene's ext. If there is no rule or ext is null, it returns
            // an empty string, which Gson parses to null in readConfig, so the asset fallback
            // runs.
            sceneRules?.firstOrNull()?.ext ?: ""
        }
    }

    /**
     * 获取场景配置：本地数据库缓存未过期时直接使用，否则请求网络并写入数据库，
     * 网络请求失败时回退到本地数据库缓存
     */
    suspend fun <T : UpdatableConfig> getObserveSceneConfigFromNet(
        activityName: String,
        sceneName: String = "pickupCodeH5Query",
        packageName: String = "com.tencent.mm",
        configVersion: String = "1",
        updateTime: String = "",
        configClass: Class<T>,
        parseResponse: ((JsonObject) -> T?)? = null
    ): T? = withContext(Dispatchers.IO) {
        // This runs before the try, so every fallback path below can return the same local entry.
        val localPresent = queryLocalConfig(sceneName, packageName, activityName, configVersion, configClass)
        ObserveLog.verbose(
            TAG,
            "getObserveSceneConfigFromNet: scene=$sceneName, localPresent is null =${localPresent == null}"
        )
        try {
            // A missing entry gives 0, which never counts as fresh and always leads to a network
            // request.
            val localUpdateTime = localPresent?.updateTime ?: 0L
            ObserveLog.info(TAG, "getObserveSceneConfigFromNet: sceneName = $sceneName, createTime=$localUpdateTime")
            // 本地缓存在有效期（60 小时）内直接使用
            if (localUpdateTime != 0L && System.currentTimeMillis() < localUpdateTime + 216000000L) {
                ObserveLog.info(TAG, "getObserveSceneConfigFromNet: scene=$sceneName, use local db config")
                return@withContext localPresent
            }
            val response = RuleNetworkProvider.api.fetchActivityRule(
                RuleConfigPostParam(packageName, activityName, configVersion, sceneName, updateTime)
            )
            // A non-200 code returns the local entry even when it is stale, and returns null if
            // there is none.
            if (response.code != 200) {
                return@withContext localPresent
            }
            val data = response.data
            val netConfig = if (data != null) {
                // The generic pageRule parser runs when parseResponse is null or returns null.
                parseResponse?.invoke(data) ?: parseConfigFromPageRule(data, configClass)
            } else {
                null
            }
            if (netConfig != null) {
                // The database stores the parsed object serialized back to JSON, not the raw
                // response. This keeps the stored shape the same as what queryLocalConfig
                // deserializes into configClass.
                runCatching {
                    val content = gson.toJson(netConfig)
                    saveLocalConfig(activityName, sceneName, packageName, configVersion, content)
                }.onFailure {
                    ObserveLog.errorWithThrowable(
                        TAG,
                        "getObserveSceneConfigFromNet: save db failed = ${it.message}",
                        it
                    )
                }
                ObserveLog.info(TAG, "getObserveSceneConfigFromNet: scene=$sceneName, use net config")
            }
            // A response that parses to null falls back to the local entry, stale or not.
            netConfig ?: localPresent
        } catch (e: Exception) {
            ObserveLog.error(TAG, "getObserveSceneConfigFromNet: failed = ${e.message}")
            // Any Exception from the request or parsing lands here and returns the local entry, or
            // null if there is none.
            localPresent
        }
    }

    /**
     * 读取配置数据，先从网络读取，失败或为空时由 assets 兜底
     *
     * @param networkName 网络请求配置名称
     * @param classOfT 要解析成的类类型
     * @param assetsConfigFileName assets目录下默认 JSON 配置文件名
     * @return 解析后的配置实例，如果全部加载失败或解析失败则返回 null
     */
    private suspend fun <T : VersionedConfig> readConfig(
        networkName: String,
        classOfT: Class<T>,
        assetsConfigFileName: String = ""
    ): T? {
        // 1. 尝试从网络解析获取，如果解析报错或数据为空则不返回，继续下一步执行
        val networkJson: String = getConfigFromNet(networkName)
        ObserveLog.verbose(TAG, "readConfig：networkName = $networkName, networkJson = $networkJson")
        // Parse errors are logged and treated as null. Gson also returns null for an empty string,
        // so a missing rule goes to the asset step too.
        val networkConfig = runCatching {
            Gson().fromJson(networkJson, classOfT)
        }.onFailure {
            ObserveLog.errorWithThrowable(TAG, "readConfig(network) networkName = $networkName, error: ${it.message}", it)
        }.getOrNull()

        // 2. 内置文件读取兜底透明
        if (networkConfig == null && assetsConfigFileName.isNotEmpty()) {
            // This runs only when a file name is given. The refresh-config callers pass an empty
            // name, so they get no asset fallback.
            val assetJson = ObserveCommonConfigManager.readAssetFile(ObserveUtils.getAppContext(), assetsConfigFileName)
            ObserveLog.info(TAG, "readConfig: networkName=$networkName, assetsConfigFileName=$assetsConfigFileName, \n assetJson = $assetJson")
            return runCatching {
                gson.fromJson(assetJson, classOfT)
            }.getOrNull()
        }
        return networkConfig
    }

    /**
     * 通用解析配置数据中的 pageRule，转换成对应的 Config 数据类 T
     */
    fun <T> parseConfigFromPageRule(json: JsonObject, configClass: Class<T>): T? {
        return runCatching {
            ObserveLog.debug(TAG, "parsePageRuleTo: json = $json")
            // The response has two levels: NetConfigResult carries pageRule as a string, and that
            // string holds the JSON for configClass.
            val networkResult = gson.fromJson(json, NetConfigResult::class.java)
            val pageRuleStr = networkResult.pageRule
            // This return leaves parseConfigFromPageRule itself with null when pageRule is null or
            // empty, not just the runCatching block.
            if (pageRuleStr.isNullOrEmpty()) return null
            gson.fromJson(pageRuleStr, configClass)
        }.getOrNull()
    }

    // 取件码查询规则列表类型
    private val listType: Type  = object : TypeToken<List<PickupCodeOderQuery>>() {}.type

    /**
     * 解析规则配置数据
     */
    private fun parseRuleConfig(json: JsonObject): PickupCodeOderH5ParseConfig? {
        return runCatching {
            val networkResult = gson.fromJson(json, NetConfigResult::class.java)
            val pageRuleStr = networkResult.pageRule
            if (pageRuleStr.isNullOrEmpty()) return null
            // Here pageRule must be a JSON array of queries. The whole list is wrapped in one
            // PickupCodeOderH5ParseConfig, and a malformed array yields null.
            val rules: List<PickupCodeOderQuery> = gson.fromJson(pageRuleStr, listType)
            PickupCodeOderH5ParseConfig(rules)
        }.getOrNull()
    }

    /**
     * 从数据库查询 JSON 格式静态配置文件并反序列化。
     */
    private suspend fun <T : UpdatableConfig> queryLocalConfig(
        sceneName: String,
        packageName: String,
        activityName: String,
        version: String,
        configClass: Class<T>
    ): T? {
        ObserveLog.debug(
            TAG,
            "queryLocalConfig: sceneName = $sceneName, packageName = $packageName, activityName = $activityName, version = $version"
        )
        // Null when no row matches all four keys: scene, package, activity and version.
        val dbRes = LocalConfigRepository.queryConfig(sceneName, packageName, activityName, version) ?: return null
        ObserveLog.debug(TAG, "queryLocalConfig: dbRes = $dbRes")
        return runCatching {
            gson.fromJson(dbRes.content, configClass).apply {
                ObserveLog.debug(TAG, "queryLocalConfig: sceneName = $sceneName, updateTime = ${this.updateTime}")
                // This overwrites any updateTime from the stored JSON with the row's write time.
                // Freshness is therefore measured from when the config was saved locally.
                updateTime = dbRes.updateTimeMillis
            }
        }.onFailure {
            ObserveLog.error(TAG, "queryLocalConfig($sceneName) error: ${it.message}")
        }.getOrNull()
    }

    /**
     * 获取可刷新的流式配置
     *
     * @param id 可刷新流式界面对应流式配置为 [RefreshConfig.id]
     * @return 可刷新的流式配置，根据id匹配不到则返回null
     */
    suspend fun getRefreshConfigById(id: String): RefreshConfig? {
        ObserveLog.info(TAG, "getRefreshConfigById: $id")
        // This field is shared with getRefreshConfigByPackage, so either method fills it for both.
        // A failed load leaves it null, and the next call reads again.
        if (refreshConfig == null) {
            refreshConfig = readConfig(
                "prisaVan_monitor_refresh",
                RefreshConfigWrapper::class.java,
                ""
            )
        }
        ObserveLog.info(TAG, "refresh config: $refreshConfig")
        // Returns the first entry with an equal id, or null when none matches or the config failed
        // to load.
        return refreshConfig?.config?.find { it.id == id }
    }

    /**
     * 获取可刷新的流式配置
     *
     * @param packageName 可刷新流式界面对应应用包名为 [RefreshConfig.packageName]
     * @return 可刷新的流式配置，根据包名匹配不到则返回null
     */
    suspend fun getRefreshConfigByPackage(packageName: String?): RefreshConfig? {
        ObserveLog.info(TAG, "getRefreshConfigByPackage: $packageName")
        if (refreshConfig == null) {
            refreshConfig = readConfig(
                "prisaVan_monitor_refresh",
                RefreshConfigWrapper::class.java,
                ""
            )
        }
        ObserveLog.info(TAG, "refresh config: $refreshConfig")
        // Equality on a nullable value means a null packageName matches only an entry whose
        // packageName is also null.
        return refreshConfig?.config?.find { it.packageName == packageName }
    }
}

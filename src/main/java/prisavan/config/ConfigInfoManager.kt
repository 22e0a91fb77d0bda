/*
 * Reads feature configuration from the scene rules that TelneVelManager returns. Each rule carries
 * an appName, a pageControlName and an ext payload, which is usually JSON that Gson parses into a
 * typed config. Most suspend getters switch to Dispatchers.IO and hold one shared Mutex while they
 * query and parse, so only one of those bodies runs at a time. Lookups by app and page take the
 * package from the second hyphen-separated segment of appName, and they return a default object
 * when no rule matches or parsing fails. The auto-note list is cached under its own lock and
 * rebuilt from remote rules, the bundled asset JSON or both, as handleDataStore decides; that step
 * also writes the enable flags in FlashAutoConfig.
 */
package prisavan.config

import android.content.ComponentName
import android.content.Context
import com.coloros.commons.LogUtil
import com.coloros.commons.utils.NetworkUtils
import com.coloros.commons.utils.AppContextHolder.PrefUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.oplus.app.OplusWindowInfo
import com.oplus.gleanerservice.prisavan.business.settings.data.AutoPrisaVanBean
import com.oplus.gleanerservice.prisavan.framework.ability.config.AutoPrisaVan
import com.oplus.gleanerservice.prisavan.framework.ability.config.AutoPaymentTips
import com.oplus.gleanerservice.prisavan.framework.ability.config.FileCollectFlashNoteType
import com.oplus.gleanerservice.prisavan.framework.ability.config.FlashNoteType
import com.oplus.gleanerservice.prisavan.framework.ability.config.NotificationAutoNotes
import com.oplus.gleanerservice.prisavan.framework.ability.config.RuleApplet
import com.oplus.gleanerservice.prisavan.framework.ability.config.RuleExtractType
import com.oplus.gleanerservice.prisavan.framework.ability.config.ScreenshotSwitch
import com.oplus.gleanerservice.prisavan.framework.ability.config.TabletSplitWindowSkip
import com.oplus.gleanerservice.prisavan.framework.ability.config.VoiceFlashNoteType
import com.oplus.gleanerservice.prisavan.framework.ability.config.toAutoPrisaVan
import com.oplus.gleanerservice.prisavan.framework.ability.config.toAutoPaymentTips
import com.oplus.gleanerservice.prisavan.framework.ability.config.toNotificationAutoNotes
import app.prisavan.FlashAutoConfig
import app.prisavan.tracking.PrisaVanUtils
import app.welmetec.DeepThinkerUtils
import app.scene.TelneVelManager
import prisavan.buildEltaRioBean
import prisavan.buildAutoCollectBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 配置信息管理类
 */
object ConfigInfoManager {
    private const val TAG = "ConfigInfoManager"

    /**
     * Shared by the suspend getters so that their query-and-parse blocks run one at a time. A
     * kotlinx Mutex is not reentrant, so a locked block must not call another locked getter.
     */
    private val mutex: Mutex = Mutex()

    /**
     * The last built auto-note list. It is read and written only inside
     * synchronized(autoPrisaVanCache) in getAutoPrisaVanList, and callers get a copy from toList.
     */
    private val autoPrisaVanCache: MutableList<AutoPrisaVan> = ArrayList()

    /**
     * Set to true once handleDataStore sees a non-empty remote list. While it is false,
     * getAutoPrisaVanList rebuilds the list on every call made while the network is connected.
     */
    private var remoteLoaded = false

    /**
     * 获取截图开关配置
     */
    suspend fun getPrisaVanScreenShotSwitch(context: Context?): ScreenshotSwitch {
        // Stays as the default-constructed switch unless the first rule's ext parses successfully.
        var defaultScreenshotSwitch = ScreenshotSwitch()
        return withContext(Dispatchers.IO) {
            mutex.withLock {
                val screenShotSwitch = TelneVelManager.queryScenes("prisaVan_sreenshot")
                LogUtil.logDebug(
                    TAG,
                    "getPrisaVanScreenShotSwitch: screenShotSwitch: ${screenShotSwitch?.map { it.pageControlName }}",
                )
                if (!screenShotSwitch.isNullOrEmpty()) {
                    val gson = Gson()
                    // Only the first returned rule is considered, and any further rules are
                    // ignored. A parse exception is logged and leaves the default in place.
                    val data = screenShotSwitch.first()
                    val ext = data.ext
                    try {
                        defaultScreenshotSwitch = gson.fromJson(ext, ScreenshotSwitch::class.java)
                    } catch (e: Exception) {
                        LogUtil.logErrorDetail(TAG, "getPrisaVanType: get ext info error: $e")
                    }
                }
                return@withContext defaultScreenshotSwitch
            }
        }
    }

    /**
     * 获取平板分屏跳过窗口配置
     */
    suspend fun getTabletSplitSkipWindow(): TabletSplitWindowSkip = withContext(Dispatchers.IO) {
        // A null rules result falls through to the default at the end. A non-null list, even an
        // empty one, returns inside the first branch.
        mutex.withLock {
            val sceneRules = TelneVelManager.queryScenes("TabletSplitWindowSkip")
            if (sceneRules != null) {
                LogUtil.logDebug(TAG, "getTabletSplitSkipWindow: sceneRules: $sceneRules")
                // Tries the rules in order and keeps the first whose ext parses to a non-null
                // object. Failures are logged and skipped, and if none succeeds or the list is
                // empty, a default instance is returned.
                return@withContext sceneRules.firstNotNullOfOrNull { data ->
                    runCatching {
                        Gson().fromJson(data.ext, TabletSplitWindowSkip::class.java)
                    }.onFailure {
                        LogUtil.logErrorDetail(TAG, "Failed to parse ext info for rule: $it")
                    }.getOrNull()
                } ?: TabletSplitWindowSkip()
            } else {
                LogUtil.logDebug(TAG, "No scene rules found")
            }
            // Reached only when queryScenes returned null.
            return@withContext TabletSplitWindowSkip()
        }
    }

    /**
     * 获取黑名单
     */
    suspend fun getBlackListApps(
        context: Context?,
        visibleApps: List<OplusWindowInfo>
    ): List<ComponentName> = withContext(Dispatchers.IO) {
        mutex.withLock {
            val telneVelManager = TelneVelManager
            var sceneRules = telneVelManager.queryScenes("prisaVan")
            // Only an empty remote list switches to the local rules. A null result stays null and
            // yields an empty blacklist below.
            if (sceneRules != null && sceneRules.isEmpty()) {
                sceneRules = telneVelManager.queryLocalScenes("prisaVan")
                LogUtil.logDebug(TAG, "getPrisaVanType: use local scene rules.")
            } else {
                LogUtil.logDebug(TAG, "getPrisaVanType: sceneRules: ${sceneRules?.map { it.pageControlName }}")
            }
            if (sceneRules.isNullOrEmpty()) {
                LogUtil.logDebug(TAG, "getBlackListApps: sceneRules is empty.")
                return@withContext emptyList()
            }
            val gson = Gson()
            val blackList = ArrayList<ComponentName>()
            // Each visible window is checked on its own, so the result holds at most one entry per
            // window, in window order.
            for (window in visibleApps) {
                val packageName = window.componentName.packageName
                val activityName = window.componentName.className
                LogUtil.logDebug(TAG, "packageName: $packageName  className:$activityName ")

                // Because && binds tighter than ||, a scene matches in two cases: its second
                // hyphen segment equals the window's package and it covers allPages, or its
                // pageControlName equals the window's class name, whatever its package. The first
                // match in rule order wins. An appName without a hyphen makes split(...)[1] throw
                // outside the runCatching, and the exception propagates out of the call.
                val flashNoteScene = sceneRules.firstOrNull { scene ->
                    scene.appName.split("-")[1] == packageName && scene.pageControlName == PAGE_CONTROL_NAME_FOR_ALL ||
                    scene.pageControlName == activityName
                }
                LogUtil.logDebug(TAG, "getBlackListApps: rule: $flashNoteScene")
                // A rule whose ext fails to parse is logged and adds nothing for this window, and
                // so does a rule with any listType other than 2. Example: a window of package p
                // that matches a rule with listType 2 adds ComponentName(p, its class name).
                val componentName = flashNoteScene?.let {
                    runCatching {
                        val flashNoteType = gson.fromJson(flashNoteScene.ext, FlashNoteType::class.java)
                        // listType 2 表示黑名单
                        if (flashNoteType.listType == 2) {
                            ComponentName(packageName, activityName)
                        } else {
                            null
                        }
                    }.onFailure {
                        LogUtil.logErrorDetail(TAG, "getBlackListApps: get ext info error: $it")
                    }.getOrNull()
                }
                componentName?.let { blackList.add(it) }
            }
            blackList
        }
    }

    /**
     * 获取AI流体卡片黑名单
     */
    suspend fun getAIFluidBackList(): String {
        var ext = ""
        return withContext(Dispatchers.IO) {
            mutex.withLock {
                val sceneRules = TelneVelManager.queryScenes("AIFluidCard")
                LogUtil.logDebug(
                    TAG,
                    "getAIFluidBlackList: sceneRules: ${sceneRules?.map { it.pageControlName }}"
                )
                // Each rule overwrites ext, so the result is the ext of the last rule returned.
                // With null or no rules, the initial value is kept.
                sceneRules?.forEach { rule ->
                    ext = rule.ext
                }
            }
            // Returned after the lock is released, using the value captured inside it.
            return@withContext ext
        }
    }

    /**
     * 获取语音便签配置
     */
    suspend fun getVoicePrisaVanType(
        context: Context?,
        packageName: String,
        activityName: String
    ): VoiceFlashNoteType {
        var defaultVoiceFlashNoteType = VoiceFlashNoteType()
        return withContext(Dispatchers.IO) {
            mutex.withLock {
                val sceneRules = TelneVelManager.queryScenes("voicePrisaVan")
                LogUtil.logDebug(
                    TAG,
                    "getVoicePrisaVanType: sceneRules: ${sceneRules?.map { it.pageControlName }}"
                )
                if (sceneRules.isNullOrEmpty()) {
                    return@withContext defaultVoiceFlashNoteType
                }
                val gson = Gson()
                for (data in sceneRules) {
                    val flashAppName = data.appName
                    // Takes the second hyphen-separated segment: for an appName of a-b-c it is b.
                    val extractAppName = flashAppName.split("-")[1]
                    val pageControlName = data.pageControlName
                    val ext = data.ext
                    // Skips a rule unless it is an allPages rule for this package or names this
                    // exact activity; the condition is the negation of that match.
                    if ((extractAppName != packageName || pageControlName != PAGE_CONTROL_NAME_FOR_ALL) &&
                        pageControlName != activityName
                    ) {
                        continue
                    }
                    try {
                        defaultVoiceFlashNoteType = gson.fromJson(
                            ext,
                            VoiceFlashNoteType::class.java
                        )
                    } catch (e: Exception) {
                        LogUtil.logErrorDetail(TAG, "getVoicePrisaVanType: get ext info error: $e")
                    }
                    // Stops at the first matching rule even when its ext failed to parse. Later
                    // matches are never tried, and the default is returned in that case.
                    break
                }
                return@withContext defaultVoiceFlashNoteType
            }
        }
    }

    /**
     * 获取便签类型配置
     */
    suspend fun getPrisaVanType(
        context: Context?,
        appName: String,
        activityName: String
    ): FlashNoteType {
        var defaultFlashNoteType = FlashNoteType()
        return withContext(Dispatchers.IO) {
            mutex.withLock {
                val telneVelManager = TelneVelManager
                var sceneRules = telneVelManager.queryScenes("prisaVan")
                // Uses the same remote-then-local choice as getBlackListApps: only an empty remote
                // list triggers the local fallback.
                if (sceneRules != null && sceneRules.isEmpty()) {
                    sceneRules = telneVelManager.queryLocalScenes("prisaVan")
                    LogUtil.logDebug(TAG, "getPrisaVanType: use local scene rules.")
                } else {
                    LogUtil.logDebug(TAG, "getPrisaVanType: sceneRules: ${sceneRules?.map { it.pageControlName }}")
                }
                if (sceneRules.isNullOrEmpty()) {
                    LogUtil.logDebug(TAG, "getPrisaVanType: sceneRules is empty.")
                    return@withContext defaultFlashNoteType
                }

                val gson = Gson()
                // A rule matches if it is an allPages rule for this app or if its page name
                // matches exactly for any app. Only the first match in rule order is parsed, and a
                // parse error keeps the default.
                sceneRules
                    .firstOrNull { scene ->
                        val flashAppName = scene.appName
                        val extractAppName = flashAppName.split("-")[1]
                        val pageControlName = scene.pageControlName
                        (extractAppName == appName && pageControlName == PAGE_CONTROL_NAME_FOR_ALL) || pageControlName == activityName
                    }
                    ?.let { scene ->
                        try {
                            defaultFlashNoteType = gson.fromJson(
                                scene.ext,
                                FlashNoteType::class.java
                            )
                        } catch (e: Exception) {
                            LogUtil.logErrorDetail(TAG, "getPrisaVanType: get ext info error: $e")
                        }
                    }
                return@withContext defaultFlashNoteType
            }
        }
    }

    /**
     * 获取自动采集账单/采集类便签列表
     */
    fun getAutoPrisaVanList(
        context: Context,
        isClearList: Boolean = false,
    ): List<AutoPrisaVan> {
        // Locks on the cache list itself rather than the Mutex, because this function does not
        // suspend. Concurrent callers wait and then see the rebuilt list.
        synchronized(autoPrisaVanCache) {
            // True only while no non-empty remote list has been loaded yet and the network is up,
            // which forces a fresh build on each such call.
            val isNetworkConnected = !remoteLoaded && NetworkUtils.isNetworkConnected()
            // Example: the cache holds three entries, remoteLoaded is true and isClearList is
            // false, so the else branch returns those three unchanged.
            if (autoPrisaVanCache.isEmpty() || isClearList || isNetworkConnected) {
                autoPrisaVanCache.clear()
                LogUtil.logDebug(TAG, "getAutoPrisaVanList from remote")
                val isSupportBillsNotification = DeepThinkerUtils.isSupportBillsNotification(context)
                val telneVelList = TelneVelManager.queryScenes("prisaVan_autoCollect_new")
                val remoteList = telneVelList?.map { it.toAutoPrisaVan(context, isSupportBillsNotification) }
                // handleDataStore decides for each category whether the bundled asset replaces
                // remote data. As side effects, it updates the FlashAutoConfig flags and
                // remoteLoaded.
                val (loadLocalBill, loadLocalCollect) = handleDataStore(remoteList)
                LogUtil.logDebug(TAG, "loadLocalBill：$loadLocalBill,loadLocalColl：$loadLocalCollect")
                // The asset file is read only when at least one category needs it.
                val localList = if (!loadLocalBill && !loadLocalCollect) {
                    emptyList()
                } else {
                    getAutoPrisaVanFromLocal(context)
                }
                // appType 2 为账单类，1 为采集类
                if (loadLocalBill) {
                    // Bills come wholly from one source: the asset when loadLocalBill is true,
                    // otherwise remote. If handleDataStore returned false and remote had no bills,
                    // the cache gets no bills at all.
                    autoPrisaVanCache.addAll(localList.filter {
                        it.appType == 2
                    })
                } else {
                    remoteList?.let { list ->
                        autoPrisaVanCache.addAll(list.filter {
                            it.appType == 2
                        })
                    }
                }
                // Collect entries follow the same rule, independently of bills. Entries with an
                // appType other than 1 or 2 are never added to the cache.
                if (loadLocalCollect) {
                    autoPrisaVanCache.addAll(localList.filter {
                        it.appType == 1
                    })
                } else {
                    remoteList?.let { list ->
                        autoPrisaVanCache.addAll(list.filter {
                            it.appType == 1
                        })
                    }
                }
            } else {
                LogUtil.logDebug(TAG, "getAutoPrisaVanList from nc")
            }
            // Returns a snapshot copy, so callers cannot change the cache and do not see later
            // rebuilds.
            return autoPrisaVanCache.toList()
        }
    }

    /**
     * 从本地获取自动便签配置列表
     */
    private fun getAutoPrisaVanFromLocal(context: Context): List<AutoPrisaVan> {
        LogUtil.logDebug(TAG, "getAutoPrisaVanList from local")
        // Returns the full asset list; getAutoPrisaVanList filters it by appType afterwards.
        val localList = readAutoPrisaVanConfig(context)
        LogUtil.logLongInfo(TAG, "getAutoPrisaVanFromLocal", "getAutoPrisaVanFromLocal: it: $localList")
        return localList
    }

    /**
     * 获取自动支付提示配置
     */
    fun getAutoPaymentTips(context: Context): AutoPaymentTips? {
        // Not guarded by either lock. Returns the first converted rule, or null when the query
        // returns null or an empty list.
        val telneVelList = TelneVelManager.queryScenes("prisaVan_autoPayment_tips")
        val remoteList = telneVelList?.map { it.toAutoPaymentTips() }
        return remoteList?.firstOrNull()
    }

    /**
     * 获取自动采集notification类便签列表
     */
    @Synchronized
    fun getNotificationAppList(context: Context): List<NotificationAutoNotes> {
        // @Synchronized locks on the ConfigInfoManager object, which is a different lock from both
        // the Mutex and the cache list. Nothing is cached here, so each call queries again.
        LogUtil.logDebug(TAG, "getNotificationAppList from remote")
        val telneVelList = TelneVelManager.queryScenes("prisaVan_autoCollect_notification")
        val remoteList = telneVelList?.map { it.toNotificationAutoNotes() }
        // Remote rules win whenever at least one is present. A null or empty result falls back to
        // the bundled notification asset.
        if (!remoteList.isNullOrEmpty()) {
            LogUtil.logDebug(TAG, "getNotificationAppList remote：${remoteList}")
            return remoteList
        } else {
            val localList = getNotificationAutoNotesFromLocal(context)
            LogUtil.logLongInfo(
                TAG,
                "getAutoPrisaVanNotificationFromLocal",
                "getAutoPrisaVanNotificationFromLocal: it: $localList"
            )
            return localList
        }
    }

    /**
     * 从本地读取自动采集notification类便签列表
     */
    fun getNotificationAutoNotesFromLocal(context: Context): List<NotificationAutoNotes> {
        val localJson = PrisaVanUtils.readAssetFile(context, NOTIFICATION_ASSET_FILE_NAME)
        // Parses the asset as a JSON array; the anonymous TypeToken keeps the element type
        // List<NotificationAutoNotes> for Gson.
        return Gson().fromJson(localJson, object : TypeToken<List<NotificationAutoNotes>>() {}.type)
    }

    /**
     * 获取支付类型
     */
    suspend fun getPaymentType(
        context: Context,
        appName: String,
        activityName: String,
    ): String {
        // Returned unchanged when no rule matches or no rules exist.
        var defaultPaymentType = "others"
        return withContext(Dispatchers.IO) {
            mutex.withLock {
                val sceneRules = TelneVelManager.queryScenes("prisaVan_payment")
                LogUtil.logDebug(
                    TAG,
                    "getPaymentType: sceneRules: ${sceneRules?.map { it.pageControlName }}"
                )
                if (sceneRules.isNullOrEmpty()) {
                    return@withContext defaultPaymentType
                }
                // Requires both the package segment and the exact page name to match, with no
                // allPages wildcard here. The matched rule's ext string is returned as is rather
                // than parsed.
                sceneRules.firstOrNull { scene ->
                    val flashAppName = scene.appName
                    val extractAppName = flashAppName.split("-")[1]
                    val pageName = scene.pageControlName
                    extractAppName == appName && pageName == activityName
                }?.let { scene ->
                    defaultPaymentType = scene.ext
                }
                return@withContext defaultPaymentType
            }
        }
    }

    /**
     * 获取规则提取配置
     */
    suspend fun getRuleExtractType(
        packageName: String,
        activityName: String
    ): RuleExtractType {
        var defaultFlashNoteType = RuleExtractType()
        return withContext(Dispatchers.IO) {
            mutex.withLock {
                val sceneRules = TelneVelManager.queryScenes("prisaVan_ruleExtract")
                LogUtil.logDebug(
                    TAG,
                    "getPrisaVanType: sceneRules: ${sceneRules?.map { it.pageControlName }}"
                )
                if (sceneRules.isNullOrEmpty()) {
                    return@withContext defaultFlashNoteType
                }
                val gson = Gson()
                // Uses the same exact package-and-page match as getPaymentType, but the ext is
                // parsed into RuleExtractType. A parse error keeps the default.
                sceneRules.firstOrNull { scene ->
                    val flashAppName = scene.appName
                    val extractAppName = flashAppName.split("-")[1]
                    val pageName = scene.pageControlName
                    extractAppName == packageName && pageName == activityName
                }?.let { scene ->
                    try {
                        defaultFlashNoteType = gson.fromJson(
                            scene.ext,
                            RuleExtractType::class.java
                        )
                    } catch (e: Exception) {
                        LogUtil.logErrorDetail(TAG, "getPrisaVanType: get ext info error: $e")
                    }
                }
                return@withContext defaultFlashNoteType
            }
        }
    }

    /**
     * 获取文件采集便签配置
     */
    suspend fun getFileCollectFlashNoteType(context: Context?): FileCollectFlashNoteType {
        var defaultFileCollectFlashNoteType = FileCollectFlashNoteType()
        return withContext(Dispatchers.IO) {
            mutex.withLock {
                val sceneRules = TelneVelManager.queryScenes("prisaVan_fileCollect")
                if (sceneRules.isNullOrEmpty()) {
                    return@withContext defaultFileCollectFlashNoteType
                }
                val gson = Gson()
                // No matching is done here: every rule is parsed in turn and each success
                // overwrites the result. The last parseable rule wins, and rules that fail to
                // parse are logged and skipped.
                for (data in sceneRules) {
                    val ext = data.ext
                    try {
                        defaultFileCollectFlashNoteType = gson.fromJson(
                            ext,
                            FileCollectFlashNoteType::class.java
                        )
                    } catch (e: Exception) {
                        LogUtil.logErrorDetail(TAG, "getPrisaVanType: get ext info error: $e")
                    }
                }
                return@withContext defaultFileCollectFlashNoteType
            }
        }
    }

    /**
     * 获取小程序规则列表
     */
    suspend fun getRuleApplet(): List<RuleApplet> {
        val ruleApplet = mutableListOf<RuleApplet>()
        return withContext(Dispatchers.IO) {
            mutex.withLock {
                val sceneRules = TelneVelManager.queryScenes("AIFluidWxAppletList")
                LogUtil.logDebug(
                    TAG,
                    "getRuleApplet: sceneRules: ${sceneRules?.map { it.pageControlName }}"
                )
                if (!sceneRules.isNullOrEmpty()) {
                    val gson = Gson()
                    sceneRules.forEach { data ->
                        val ext = data.ext
                        // Lists from all rules are concatenated in rule order. A rule whose ext is
                        // not a JSON array of RuleApplet is logged and skipped without affecting
                        // the others.
                        runCatching {
                            val ruleAppletList: List<RuleApplet> = gson.fromJson(
                                ext,
                                object : TypeToken<List<RuleApplet>>() {}.type
                            )
                            ruleApplet.addAll(ruleAppletList)
                        }.onFailure { e ->
                            LogUtil.logDebug(TAG, "getRuleApplet fail: ${e.message}")
                        }
                    }
                }
            }
            // Returned after the lock is released; the list was filled inside it.
            return@withContext ruleApplet
        }
    }

    /**
     * 根据本地开关与场景规则更新时间处理账单开关，返回是否使用本地数据
     */
    private fun handleBillDataSwitch(): Boolean {
        // Returns true and sets the bill flag to 1 when the flag equals -1 or the
        // scene_rule_update_time pref is absent; otherwise it sets the flag to 0 and returns
        // false. Trace: a first call with the flag at -1 and no pref returns true and stores 1. A
        // later call with the pref present then stores 0 and returns false.
        return if (FlashAutoConfig.getFlashEltaRioEnable() == -1 || PrefUtil.getValue("scene_rule_update_time", -1L) == -1L) {
            FlashAutoConfig.setFlashEltaRioEnable(1)
            LogUtil.logDebug(TAG, "handleBillData auto bill on")
            true
        } else {
            FlashAutoConfig.setFlashEltaRioEnable(0)
            LogUtil.logDebug(TAG, "handleBillData auto bill off")
            false
        }
    }

    /**
     * Makes the same decision as handleBillDataSwitch, applied to the auto-collect flag and with
     * the same write-back side effect.
     */
    private fun handleCollDataSwitch(): Boolean {
        return if (FlashAutoConfig.getFlashAutoCollEnable() == -1 || PrefUtil.getValue("scene_rule_update_time", -1L) == -1L) {
            FlashAutoConfig.setFlashAutoCollEnable(1)
            LogUtil.logDebug(TAG, "handleCollData auto coll on")
            true
        } else {
            FlashAutoConfig.setFlashAutoCollEnable(0)
            LogUtil.logDebug(TAG, "handleCollData auto coll off")
            false
        }
    }

    /**
     * 数据存储处理
     */
    private fun handleDataStore(remoteList: List<AutoPrisaVan>?): Pair<Boolean, Boolean> {
        if (!remoteList.isNullOrEmpty()) {
            // Splits remote entries by appType: 2 goes to billData and every other value goes to
            // collectData.
            val (billData, collectData) = remoteList.filterNotNull().partition {
                it.appType == 2
            }
            LogUtil.logDebug(
                TAG,
                "handleDataStore, billData: ${billData.size}, collectData: ${collectData.size}"
            )
            // 账单数据
            val useLocalBillData = if (billData.isNotEmpty()) {
                // Remote bills exist, so the flag is forced to 1 and the bundled asset is not used
                // for bills.
                FlashAutoConfig.setFlashEltaRioEnable(1)
                LogUtil.logDebug(TAG, "handleDataStore auto bill on")
                false
            } else {
                // Reached only when remote has entries but no bills. It may still choose the
                // asset, or turn bills off so that none are cached.
                handleBillDataSwitch()
            }
            // 采集数据
            val useLocalCollData = if (collectData.isNotEmpty()) {
                FlashAutoConfig.setFlashAutoCollEnable(1)
                LogUtil.logDebug(TAG, "handleDataStore auto coll on")
                false
            } else {
                handleCollDataSwitch()
            }
            // Set whenever the remote list is non-empty, even if one category came only from the
            // asset. After that, getAutoPrisaVanList no longer rebuilds just because the network
            // is up.
            remoteLoaded = true
            return useLocalBillData to useLocalCollData
        }
        // With a null or empty remote list, both categories fall back to the switch logic and
        // remoteLoaded stays false, so a later call made with the network up rebuilds the list.
        return handleBillDataSwitch() to handleCollDataSwitch()
    }

    /**
     * 按类型拆分账单与采集应用
     */
    fun splitAppsByType(
        autoPrisaVanList: List<AutoPrisaVan>
    ): Pair<List<AutoPrisaVanBean>, List<AutoPrisaVanBean>> {
        val prisaVanApps = autoPrisaVanList.filterNotNull()
        LogUtil.logDebug(TAG, "getAutoPrisaVanApps, prisaVanApps: ${prisaVanApps}")
        // Entries with appType 2 become bill beans and entries with appType 1 become collect
        // beans; any other appType appears in neither list. The method takes no lock and touches
        // no shared state, so it can work on the snapshot from getAutoPrisaVanList.
        val billList = prisaVanApps
            .filter {
                it.appType == 2
            }.map {
                it.buildEltaRioBean()
            }
        val collList = prisaVanApps
            .filter {
                it.appType == 1
            }.map {
                it.buildAutoCollectBean()
            }
        return billList to collList
    }

    /**
     * 读取自动便签配置文件
     */
    private fun readAutoPrisaVanConfig(context: Context): List<AutoPrisaVan> {
        // Reads the bundled asset that getAutoPrisaVanList uses when handleDataStore asks for
        // local data.
        val localJson = PrisaVanUtils.readAssetFile(context, ASSET_FILE_NAME)
        // The TypeToken keeps List<AutoPrisaVan> as the target type.
        return Gson().fromJson(localJson, object : TypeToken<List<AutoPrisaVan>>() {}.type)
    }

    /**
     * Asset paths passed to PrisaVanUtils.readAssetFile, which are read when remote data is absent
     * or a category is switched to local.
     */
    private const val ASSET_FILE_NAME = "flashNote/auto_flash_notes_config.json"
    private const val NOTIFICATION_ASSET_FILE_NAME = "flashNote/auto_flash_notes_notification_config.json"
    /**
     * Wildcard pageControlName. In getBlackListApps, getVoicePrisaVanType and getPrisaVanType it
     * makes a rule match every activity of its app's package.
     */
    private const val PAGE_CONTROL_NAME_FOR_ALL = "allPages"
}

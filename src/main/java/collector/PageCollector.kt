/*
 * Collects the page currently in front of the user and turns it into a stored memory record.
 * startCollect is the only entry point: it picks the target component by screen mode, checks it,
 * extracts page data, preprocesses it, saves it through PaymentStorage and sends each outcome to
 * DataCollectRegistry and AIFluidManager. In continuous recording, a stage-one record is stored
 * before preprocessing and its id is reused when the final save has nothing to return. The
 * memoryId, collectTime and collectTimestamp properties are written during that call and only read
 * after it.
 */
package collector

import prisavan.pick.AIFluidManager
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.view.OplusWindowManager
import app.extract2.CameraBitmapExtract
import collect.CollectStartInfo
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import com.coloros.commons.utils.LocalToast
import com.coloros.commons.utils.NetworkUtils
import com.coloros.commons.utils.OplusActivityManagerUtils
import com.oplus.gleanerservice.prisavan.R
import com.oplus.gleanerservice.prisavan.framework.ability.config.FlashNoteType
import com.oplus.gleanerservice.prisavan.framework.ability.extract.PageData
import com.oplus.gleanerservice.prisavan.framework.entity.CalendarSchedule
import com.oplus.gleanerservice.prisavan.framework.entity.IEntity
import com.oplus.gleanerservice.prisavan.framework.entity.MasterParamInfo
import com.oplus.gleanerservice.prisavan.framework.entity.schedule.BaseSchedule
import com.oplus.gleanerservice.prisavan.framework.schema.BillInfo
import com.oplus.gleanerservice.prisavan.framework.schema.CaterOrderInfo
import com.oplus.gleanerservice.prisavan.framework.schema.PreprocessData
import com.oplus.gleanerservice.prisavan.framework.schema.PreprocessData.ResultType
import com.oplus.gleanerservice.prisavan.framework.schema.getBussType
import com.oplus.gleanerservice.prisavan.framework.schema.getCollectedInfoTitle
import com.oplus.gleanerservice.prisavan.framework.schema.getCollectedSubtitle
import com.oplus.gleanerservice.prisavan.framework.schema.getCollectedTitle
import com.oplus.gleanerservice.prisavan.framework.schema.isResultValid
import com.oplus.gleanerservice.prisavan.track.PrisaVanStartTrack
import app.prisavan.tracking.DSTrack
import app.prisavan.tracking.KeyLogTrack
import app.prisavan.tracking.LargeScreenNoteManager
import app.prisavan.tracking.LargeScreenNoteResult
import app.prisavan.tracking.ScreenMode
import common.ScreenShotCache
import app.prisavan.tracking.ScreenShotHandler
import app.prisavan.tracking.TabletSplitUtil
import app.prisavan.tracking.PrisaVanUtils
import app.prisavan.tracking.isCuiCollectEnabled
import app.prisavan.tracking.toBusinessEntities
import app.prisavan.tracking.toPreprocessData
import prisavan.config.ConfigInfoManager
import datacollect.DataCollectRegistry
import datastore.PaymentStorage
import app.extension.decodeBase64Twice
import app.extract.FlashNoteExtractManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import datacollect2.DataCollectManager
import order.OrderStatus
import org.json.JSONObject
import app.prisavan.collector.PageDataUtils
import data.security.DataPreprocessManager
import data.security.VoiceDataProcess

/**
 * 页面数据采集器
 */
class PageCollector(
    private val context: Context,
    private val startInfo: CollectStartInfo,
) : CollectTask {

    // 当前采集记录的 memoryId
    var memoryId: String = ""
        /**
         * Holds the stage-one id set by processContinuousRecord, then the final stored id from
         * handleSuccessAfterStorage; stays empty if neither save returns an id.
         */
        private set

    // 采集时间
    var collectTime: String = ""
        /**
         * Copied from the preprocess result in applySceneInfo, so it is only filled once
         * collection reaches preprocessing.
         */
        private set

    // 采集时间戳
    var collectTimestamp: String = ""
        private set

    /**
     * Returns true on these early exits: locked screen with no usable component, file-access page
     * opened, a "hide" text type, or CUI collection without a needed master parameter. Every path
     * that reaches preprocessing returns false. Each failure branch reports through its own
     * helper, so the caller needs only the flag.
     */
    override suspend fun startCollect(): Boolean {
        LogUtil.logDebug(TAG, "pageCollect")
        // 1. 解析大屏模式
        val largeScreenInfo = LargeScreenNoteManager().resolveLargeScreenMode(context, startInfo)

        // 2. 解析目标组件（topComponent）
        val topComponent = when (largeScreenInfo.type) {
            // Split and floating modes use the component from the window info, which may be null;
            // null falls through to checkKeyguardForCollect.
            ScreenMode.SPLIT_SCREEN, ScreenMode.FLOATING_WINDOW -> largeScreenInfo.windowInfo?.componentName
            // Full screen collects several windows at once, so a placeholder component built from
            // the companion constants stands in for a single activity.
            ScreenMode.FULL_SCREEN -> ComponentName(VIRTUAL_PACKAGE, VIRTUAL_CLASS)
            else -> getTopComponent(context)
        } ?: return checkKeyguardForCollect()

        LogUtil.logDebug(TAG, "startCollect, topComponent: $topComponent")
        // The start track and collect-start notice are sent before any check, so they fire even
        // for pages that are later rejected.
        reportStartTrack(topComponent, largeScreenInfo.type)

        // 3. 通用校验（仅非全屏需要）：权限、有效性
        if (largeScreenInfo.type != ScreenMode.FULL_SCREEN) {
            if (!checkFilePermission(context, topComponent)) {
                LogUtil.logDebug(TAG, "pageCollect, filePermission: false")
                // The all-files-access settings page has just been opened, so collection stops
                // here and waits for the user.
                return true
            }
            val visibleComponentName = resolveTopComponent(topComponent)
            // Also fails when the screen is locked and no visible component lies under the
            // keyguard.
            if (!isValidTopComponent(topComponent, visibleComponentName)) {
                return checkKeyguardForCollectRetry()
            }
        }

        // 4. 黑名单、支持性校验
        val flashNoteType = checkBlacklistAndSupport(topComponent, largeScreenInfo) ?: return false

        // A "hide" type comes back from checkBlacklistAndSupport both for unsupported pages and
        // for supported ones. Either way it ends here with true, before any previous session is
        // stopped.
        if (flashNoteType.textType.orEmpty().contains("hide")) return true

        // 5. 检查并停止上一次记录
        checkAndStopPrevious()

        // 6. 数据提取
        val pageData = extractPageData(topComponent, flashNoteType, largeScreenInfo)

        // 7. CUI采集处理
        val isCuiCollectEnabled = startInfo.triggerType.isCuiCollectEnabled(
            startInfo.cuiCollectType
        )
        // With CUI collection on, a page that does not ask for master parameters
        // (isNeedMasterParam other than 1) is not stored at all. The fluid status is turned off
        // and the failure toast is shown.
        if (isCuiCollectEnabled && pageData.isNeedMasterParam != 1) {
            AIFluidManager.notifyFluidStatus(context, false, topComponent.className, topComponent.packageName)
            showCuiMasterFailToast()
            return true
        }

        // 8. 连续采集处理
        val memoryIdString = processContinuousRecord(pageData) ?: run {
            AIFluidManager.notifyFluidStatus(context, false, topComponent.className, topComponent.packageName)
            return false
        }

        // 9. 数据预处理
        val preprocessData = preprocessData(pageData, flashNoteType.listType)
        // Runs before the cancel check, so scene category and collect times are set even for
        // cancelled results.
        applySceneInfo(preprocessData)

        // 10. 预处理结果检查
        if (preprocessData.resultType == ResultType.PREPROCESS_CANCEL) {
            // A cancelled result is never saved, but the screenshot cache and fluid status are
            // still handled.
            handleCleanup(preprocessData, topComponent)
            return false
        }

        // 11. 保存处理
        saveAndNotify(preprocessData, memoryIdString, pageData, flashNoteType, topComponent)

        // 12. CUI采集开启场景，检查主脑参数结果
        if (isCuiCollectEnabled) {
            // Runs after saveAndNotify, so it sees the filtered entity list when the save failed
            // and the restored original list when it succeeded.
            handleCuiMasterCollectResult(preprocessData)
        }

        // 13. 清理
        handleCleanup(preprocessData, topComponent)

        return false
    }

    private suspend fun handleCuiMasterCollectResult(dataEntity: PreprocessData) {
        // 超时或未拿到主脑参数时给出提示
        val masterParamInfoList = dataEntity.dataEntity
        val isTimeout = dataEntity.resultType == ResultType.AI_UNIT_TIMEOUT
        // A null entity list gives null from any, which compares unequal to true, so a missing
        // list also counts as no master parameter.
        val hasMasterParam = masterParamInfoList?.any { it is MasterParamInfo } == true
        if (isTimeout || !hasMasterParam) {
            LogUtil.logDebug(TAG, "handleCuiMasterCollectResult hasMasterParam: $hasMasterParam, isTimeout: $isTimeout")
            showCuiMasterFailToast()
        }
    }

    // CUI采集开启场景，采集失败提示
    private suspend fun showCuiMasterFailToast() {
        LogUtil.logInfo(TAG, "showCuiMasterFailToast")
        val appContext = BaseApplication.getAppContext()
        // The toast is built on the main dispatcher, because Android UI objects have to be created
        // on the main thread.
        withContext(Dispatchers.Main) {
            LocalToast.create(appContext, appContext.getString(R.string.master_param_toast_text), 1)
                .setIcon(R.drawable.ic_toast_memory)
                .show()
        }
    }

    /**
     * 如果存在上一轮连续采集会话，在这里先释放缓存与状态。
     */
    private suspend fun checkAndStopPrevious() {
        LogUtil.logDebug(
            TAG,
            "startCollect, continuousRecord: ${startInfo.isContinuousRecord}" +
                "  prevMemoryId: ${startInfo.prevMemoryId}"
        )
        // All three paths clear the screenshot. Only a continuous record with a non-empty previous
        // id also stops the earlier data collection, struct-message processing and voice
        // processing.
        if (!startInfo.isContinuousRecord) {
            ScreenShotHandler.clearScreenShot()
            return
        }
        val prevMemoryId = startInfo.prevMemoryId
        if (prevMemoryId.isNullOrEmpty()) {
            ScreenShotHandler.clearScreenShot()
            return
        }
        DataCollectManager.getInstance().stopPreviousData(context)
        DataPreprocessManager.stopStructMessageProcess()
        VoiceDataProcess.stopVoiceMessageProcess()
        ScreenShotHandler.clearScreenShot()
    }

    /**
     * 判断当前页面是否命中黑名单或不支持采集，并在失败时按现有返回约定输出错误卡片。
     *
     * @return 命中可处理类型时返回页面配置；命中黑名单或无法继续时返回 null。
     */
    private suspend fun checkBlacklistAndSupport(
        topComponent: ComponentName,
        largeScreenNoteResult: LargeScreenNoteResult
    ): FlashNoteType? {
        // Checks run in a fixed order: capture safety first, then blacklisted visible windows in
        // full screen, then the configured page type. The first failure reports its own error code
        // and returns null.
        if (!ScreenShotHandler.isSafeToCapture(context, largeScreenNoteResult.windowInfo, largeScreenNoteResult.type)) {
            val errorMsg = context.getString(R.string.memory_do_not_support_sensitive)
            DataCollectRegistry.notifyError(NOT_SUPPORT_CAPTURE, errorMsg)
            return null
        }

        // 全屏模式下存在不支持的可见窗口时直接提示
        if (largeScreenNoteResult.type == ScreenMode.FULL_SCREEN &&
            runBlocking { getVisibleWindowComponents(context) }.isNotEmpty()
        ) {
            val errorMsg = context.getString(R.string.memory_do_not_support)
            DataCollectRegistry.notifyError(NOT_SUPPORT_INFO, errorMsg)
            return null
        }

        // The page type is looked up by package and class name. Its listType decides support here
        // and the network branch later.
        val flashNoteType = ConfigInfoManager.getPrisaVanType(
            context,
            topComponent.packageName,
            topComponent.className
        )

        // 不支持采集，提示不支持
        if (flashNoteType.listType == NOT_SUPPORT_FLASH_NOTE_TYPE) {
            KeyLogTrack.logMemoryFail("page not support")
            DSTrack.FluidCapsuleExposure()
                .setStartTime(startInfo.startTime)
                .setCancelled()
                .track()
            // An unsupported page with a "hide" text type is returned rather than rejected. No
            // error card is shown, and the caller then ends collection with true.
            if (flashNoteType.textType.orEmpty().contains("hide")) {
                LogUtil.logDebug(TAG, "page not support and no fluid cloud")
                return flashNoteType
            }
            val errorMsg = context.getString(R.string.memory_do_not_support)
            DataCollectRegistry.notifyError(NOT_SUPPORT_INFO, errorMsg)
            return null
        }

        LogUtil.logInfo(TAG, "checkBlacklistAndSupport flashNoteType： $flashNoteType")
        // The fluid status is turned on only for supported pages. Later paths such as
        // handleCleanup turn it off again.
        AIFluidManager.notifyFluidStatus(
            context,
            true,
            topComponent.className,
            topComponent.packageName
        )
        return flashNoteType
    }

    /**
     * 按当前解锁态解析真正要提取的业务页面，锁屏时会尝试找到可见的底层业务页面。
     */
    private fun resolveTopComponent(topComponent: ComponentName): ComponentName? {
        var localTopComponent: ComponentName? = topComponent
        // When unlocked, the input component comes back unchanged and never null. When locked, it
        // is replaced by the visible component under the keyguard, which may be null.
        if ((context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked) {
            LogUtil.logDebug(TAG, "isKeyguardLocked")
            localTopComponent = OplusActivityManagerUtils.findVisibleComponent(topComponent)
        }
        return localTopComponent
    }

    /**
     * 某些页面需要访问全文件权限才能读取附件内容，这里在进入采集前统一兜住这类判断。
     */
    private suspend fun checkFilePermission(context: Context, topComponent: ComponentName?): Boolean {
        // A missing component or class name, or a page outside the configured file-collect
        // activity list, needs no permission and passes with true.
        if (topComponent == null) return true
        val targetActivityName = topComponent.className ?: return true
        val fileCollectFlashNoteType = ConfigInfoManager.getFileCollectFlashNoteType(context)
        if (!fileCollectFlashNoteType.activityList.contains(targetActivityName)) return true

        LogUtil.logDebug(TAG, "checkFilePermissions fileCollect page: $targetActivityName")
        return try {
            val pageDataUtils = PageDataUtils()
            if (!pageDataUtils.isAllFilesAccessGranted()) {
                // Returns false after opening the settings page, and startCollect then returns
                // true.
                pageDataUtils.openAllFilePermissionPage(context)
                return false
            }
            true
        } catch (e: IllegalStateException) {
            LogUtil.logErrorDetail(TAG, "checkFilePermissions error: $e")
            true
        }
    }

    /**
     * 提取当前页面基础数据，锁屏时先取相机画面。
     */
    private suspend fun extractPageData(
        topComponent: ComponentName,
        flashNoteType: FlashNoteType,
        largeScreenNoteResult: LargeScreenNoteResult
    ): PageData {
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        var bitmap: Bitmap? = null
        // A camera bitmap is taken only on a locked screen. When unlocked, the extractor gets a
        // null bitmap.
        if (km.isKeyguardLocked) {
            val cameraBitmapExtract = CameraBitmapExtract(
                context,
                flashNoteType,
            )
            bitmap = cameraBitmapExtract.extractCameraBitmap(topComponent.className)
        }
        // Activity start is announced before extraction begins, with the class name and
        // screen-mode result.
        DataCollectRegistry.notifyActivityStart(startInfo, topComponent.className, largeScreenNoteResult)
        val flashNoteExtractManager = FlashNoteExtractManager()
        val pageData = flashNoteExtractManager.startExtract(context, startInfo.triggerType, topComponent, flashNoteType, bitmap, largeScreenNoteResult)
        return pageData
    }

    /**
     * 如开启连续采集，则在预处理前先写入首批页面数据，并通知收集层同步状态。
     */
    private suspend fun processContinuousRecord(pageData: PageData): String? {
        // Starts as an empty string so that a non-continuous run returns "" rather than null. That
        // keeps startCollect going and passes "" on to the final save.
        var memoryIdString: String? = ""
        if (startInfo.isContinuousRecord) {
            memoryIdString = storeInitData(pageData)
            LogUtil.logDebug(TAG, "Store init data, memoryId: $memoryIdString")
            if (memoryIdString.isNullOrEmpty()) {
                // The default isUpdate=false makes this report a store error rather than a
                // finished continuous session.
                handleFailAfterStorage()
                return null
            }
            memoryId = memoryIdString
            DataPreprocessManager.setStoreResult(memoryIdString)

            DataCollectManager.getInstance().clearAnimationFinished()
            DataCollectManager.getInstance().syncCollectState()
            // clearContinuous runs in a new IO scope that is not awaited, so it may finish after
            // preprocessing has begun.
            CoroutineScope(Dispatchers.IO).launch {
                DataCollectManager.getInstance().clearContinuous(memoryIdString)
            }
        }
        return memoryIdString
    }

    private suspend fun storeInitData(pageData: PageData): String? {
        val screenShotPageData = pageData.toPreprocessData(
            context,
            startInfo.triggerType,
            startInfo.cuiContent,
        )
        // Saved with no memory id, the false flag and the stage-one storage stage. The returned id
        // becomes the continuous record's memoryId.
        val storeResult = PaymentStorage.saveData(
            context,
            screenShotPageData,
            null,
            false,
            PaymentStorage.StorageStage.CONTINUOUS_STAGE_ONE.value
        )
        // notifyStart is sent whether or not the stage-one save returned an id.
        DataCollectRegistry.notifyStart()
        val extraData = screenShotPageData.extraData
        if (extraData != null) {
            // Malformed JSON is caught by runCatching and gives null. A missing key gives an empty
            // string from optString. Both skip the screenshot call.
            val screenshotUrl = runCatching {
                JSONObject(extraData).optString(SCREEN_SHOT_KEY)
            }.getOrNull()
            if (!screenshotUrl.isNullOrEmpty()) {
                ScreenShotCache.captureOrCached(context, screenshotUrl)
            }
        }
        ScreenShotCache.captureOrCached(context, screenShotPageData.screenshot)
        return storeResult
    }

    /**
     * 有网络时走完整预处理，否则直接生成无网络结果。
     */
    private suspend fun preprocessData(
        pageData: PageData,
        listType: Int
    ): PreprocessData {
        // Full preprocessing needs a connection and a listType other than
        // NO_NETWORK_FLASH_NOTE_TYPE. For example, listType 3 with a connection still takes the
        // offline branch and gets ResultType.NO_NETWORK.
        val preprocessData = if (NetworkUtils.isNetworkConnected() && listType != NO_NETWORK_FLASH_NOTE_TYPE) {
            DataPreprocessManager.startProcess(
                context,
                pageData,
                startInfo.triggerType,
                startInfo.cuiContent,
                continuousRecord = startInfo.isContinuousRecord,
                cuiCollectType = startInfo.cuiCollectType
            )
        } else {
            LogUtil.logWarn(TAG, "no network")
            pageData.toPreprocessData(
                context,
                startInfo.triggerType,
                startInfo.cuiContent,
                resultType = ResultType.NO_NETWORK
            )
        }
        return preprocessData
    }

    /**
     * 将预处理完成的数据回写到存储层，并根据成功或失败结果继续触发后续分支。
     */
    private suspend fun saveAndNotify(
        preprocessData: PreprocessData,
        memoryIdString: String?,
        pageData: PageData,
        flashNoteType: FlashNoteType,
        topComponent: ComponentName
    ): Boolean {
        // The unfiltered list is kept so it can be restored after a successful save. Only the
        // filtered list is written to storage.
        val entity = preprocessData.dataEntity
        filterDataEntity(preprocessData)

        // Saved with the stage-one id, which is an empty string outside continuous recording, the
        // true flag and the fluid-data stage.
        val result = PaymentStorage.saveData(
            context,
            preprocessData,
            memoryIdString,
            true,
            PaymentStorage.StorageStage.FLUID_DATA.value
        )

        LogUtil.logDebug(TAG, "saveProcessedData saveData result -- $result")
        return if (result.isNullOrEmpty()) {
            // With no final id, a continuous record that has a file and a stage-one id still
            // counts as collected. It reuses the stage-one id, waits for the image stage and sends
            // success.
            if (!pageData.filePath.isNullOrEmpty() && startInfo.isContinuousRecord && !memoryIdString.isNullOrEmpty()) {
                DataPreprocessManager.setStoreResult(memoryIdString)
                DataCollectManager.getInstance().waitImageStage()
                notifyCollectSuccess(memoryIdString, preprocessData, pageData, flashNoteType)
                return false
            }
            // Called with isUpdate=true, so a continuous record gets a finished notice instead of
            // an error.
            handleFailAfterStorage(true)
        } else {
            // The stage-one id of a continuous record (see processContinuousRecord) is cleared when
            // preprocessing starts, so the stored id is set here in both modes. Only the first
            // stored id is kept.
            if (DataPreprocessManager.pendingMemoryId.get().isNullOrEmpty()) {
                LogUtil.logDebug(TAG, "saveProcessedData set memoryId -- $result")
                DataPreprocessManager.setStoreResult(result)
            }
            // Puts back the full list, so handleEntitiesAfterSave and the CUI check see every
            // entity, not just the stored types.
            preprocessData.dataEntity = entity
            handleSuccessAfterStorage(
                result,
                preprocessData,
                pageData,
                flashNoteType,
                topComponent
            )
        }
    }

    /**
     * 只保留需要入库的业务实体，没有时置空。
     */
    private fun filterDataEntity(preprocessData: PreprocessData) {
        // Keeps only order, bill, schedule and master-parameter entities. For example,
        // [CaterOrderInfo, other] becomes [CaterOrderInfo], and a list with only other types
        // becomes null instead of empty.
        preprocessData.dataEntity = preprocessData.dataEntity
            ?.filter { it is CaterOrderInfo || it is BillInfo || it is BaseSchedule || it is MasterParamInfo }
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * 保存失败后走统一兜底：无论首次采集还是更新态，都要补齐失败反馈或继续采集阶段通知。
     */
    private fun handleFailAfterStorage(isUpdate: Boolean = false): Boolean {
        KeyLogTrack.logMemoryFail("store failed")
        DSTrack.FluidCapsuleExposure()
            .setStartTime(startInfo.startTime)
            .setPartialSuccess()
            .track()
        LogUtil.logDebug(TAG, "handleSaveFailure startCollect, store failed")
        // Only an update save in continuous mode ends with a finished notice, because a stage-one
        // record already exists. Every other case shows the add-failed error.
        if (isUpdate && startInfo.isContinuousRecord) {
            DataCollectRegistry.notifyCollectFinished()
        } else {
            val errorMsg = context.getString(R.string.add_fail)
            DataCollectRegistry.notifyError(
                ERROR_MEMORY_STORE, errorMsg
            )
        }
        return false
    }

    /**
     * 收敛保存成功后的后续动作，使整个流程顺序清晰
     */
    private suspend fun handleSuccessAfterStorage(
        result: String,
        preprocessData: PreprocessData,
        pageData: PageData,
        flashNoteType: FlashNoteType,
        topComponent: ComponentName
    ): Boolean {
        // Replaces any stage-one id in memoryId with the id returned by the final save.
        memoryId = result
        LogUtil.logDebug(TAG, "handleSaveSuccess, store success")
        reportSaveSuccess()
        handleFluidCloudOver(
            result,
            preprocessData,
            pageData,
            flashNoteType
        )
        // Entity handling runs after the success or finished notice from handleFluidCloudOver.
        handleEntitiesAfterSave(preprocessData, pageData, flashNoteType, topComponent, result)
        return false
    }

    /**
     * 如果当前采集结果中包含可继续分发的业务实体，则在这里完成一次统一通知。
     */
    private suspend fun handleEntitiesAfterSave(
        preprocessData: PreprocessData,
        pageData: PageData,
        flashNoteType: FlashNoteType,
        topComponent: ComponentName,
        result: String
    ) {
        LogUtil.logDebug(TAG, "handleEntitiesAfterSave")
        val dataEntity = preprocessData.dataEntity
        // Master parameters take priority and stop the other branches. Next is the first
        // CaterOrderInfo, and schedules only when neither is present. For example,
        // [MasterParamInfo, CaterOrderInfo] sends only the master parameters.
        if (dataEntity.isNullOrEmpty()) return
        val masterParamInfoList = dataEntity.filterIsInstance<MasterParamInfo>()
        if (masterParamInfoList.isNotEmpty()) {
            handleMasterParams(masterParamInfoList)
            return
        }
        val caterOrderInfo = dataEntity.firstOrNull { it is CaterOrderInfo } as? CaterOrderInfo
        if (caterOrderInfo != null) {
            handleCaterOrder(
                caterOrderInfo,
                pageData,
                flashNoteType,
                topComponent,
                result
            )
        } else {
            handleSchedules(dataEntity, preprocessData)
        }
    }

    /**
     * 外卖类实体会进入额外卡片链路，这里统一检查黑名单、状态和最终下发动作。
     */
    private suspend fun handleCaterOrder(
        caterOrderInfo: CaterOrderInfo,
        pageData: PageData,
        flashNoteType: FlashNoteType,
        topComponent: ComponentName,
        result: String
    ) {
        val topPackageName = topComponent.packageName
        val topClassName = topComponent.className
        val blackResult = PrisaVanUtils.checkAIFluidBlacklist(topPackageName, topClassName)
        // The blacklist result only sets this flag on pageData; IN_BLACK_LIST does not stop the
        // card call below. The mini-app text type is never flagged.
        pageData.isAIFluidBackList =
            flashNoteType.textType != WECHAT_MINI_APP && blackResult == IN_BLACK_LIST
        LogUtil.logDebug(TAG, "handleCaterOrder AIFluidBlacklist result: ${pageData.isAIFluidBackList}")
        val ruleApplets = ConfigInfoManager.getRuleApplet()
        var disabled: Boolean? = false
        with(pageData) {
            // The extracted applet id is kept in targetWxAppId. For the mini-app type, appletId is
            // then replaced by the matching rule's origId, or by "" when no rule matches.
            targetWxAppId = appletId
            if (flashNoteType.textType == WECHAT_MINI_APP) {
                val ruleApplet = ruleApplets.firstOrNull { it.id == appletId }
                val origId = ruleApplet?.origId
                // No matching rule leaves disabled null, which still passes the disabled != true
                // check below.
                disabled = ruleApplet?.disabled
                appletId = origId.orEmpty()
                LogUtil.logDebug(
                    TAG,
                    "handleCaterOrder WeChat Mini Program detected: ${targetWxAppId?.decodeBase64Twice()}, ${origId?.decodeBase64Twice()}, $disabled"
                )
            }
        }

        // The card is sent unless the blacklist fetch failed, the order is cancelled or completed,
        // or the matched applet rule is disabled.
        if (blackResult != FETCH_BLACK_LIST_FAIL &&
            caterOrderInfo.orderStatus != OrderStatus.CANCELLED.value &&
            caterOrderInfo.orderStatus != OrderStatus.COMPLETED.value &&
            disabled != true
        ) {
            LogUtil.logDebug(
                TAG,
                "handleCaterOrder startCollect try to Call AIFluidCard, entity: " + caterOrderInfo.toString().decodeBase64Twice()
            )
            AIFluidManager.setAIFluidData(context, caterOrderInfo, pageData, result)
        } else {
            LogUtil.logErrorDetail(
                TAG,
                "startCollect get blacklist fail or order status , don't call AIFluidCard"
            )
        }
    }

    /**
     * 通知展示层/存储层保存成功，并把保存结果透传给统一收集器供后续链路继续处理。
     */
    private fun notifyCollectSuccess(
        result: String,
        preprocessData: PreprocessData,
        pageData: PageData,
        flashNoteType: FlashNoteType
    ) {
        LogUtil.logDebug(TAG, "notifyCollectSuccess")
        // Page type comes from the deep link and file path. Title, info title and subtitle are all
        // built from the same preprocess result, business type and page type.
        val pageType = flashNoteType.getPageType(pageData.deepLink, pageData.filePath)
        val getBussType = getBussType(preprocessData)
        DataCollectRegistry.notifyCollectSuccess(
            result,
            preprocessData.getCollectedTitle(context, startInfo.triggerType, pageType),
            preprocessData.getCollectedInfoTitle(
                context,
                startInfo.triggerType,
                getBussType,
                pageType
            ),
            preprocessData.getCollectedSubtitle(
                context,
                preprocessData,
                getBussType,
                pageType,
                pageData.filePath,
            ),
            filePath = pageData.filePath
        )
    }

    // 连续采集且结果有效时，有文件的页面要等图片阶段结束后再通知成功
    private suspend fun handleFluidCloudOver(
        result: String,
        preprocessData: PreprocessData,
        pageData: PageData,
        flashNoteType: FlashNoteType
    ) {
        // Only a continuous record with a valid result can skip success. With no file it sends
        // just the finished notice. With a file it waits for the image stage, then sends success.
        if (startInfo.isContinuousRecord && isResultValid(preprocessData)) {
            LogUtil.logDebug(TAG, "handleFluidCloudOver, ${preprocessData.resultType.value}")
            val filePath = pageData.filePath
            if (filePath.isNullOrEmpty()) {
                DataCollectRegistry.notifyCollectFinished()
            } else {
                DataCollectManager.getInstance().waitImageStage()
                notifyCollectSuccess(result, preprocessData, pageData, flashNoteType)
            }
            return
        }
        notifyCollectSuccess(result, preprocessData, pageData, flashNoteType)
    }

    /**
     * 采集结束后清理截图缓存，并通知流体卡片状态。
     */
    private suspend fun handleCleanup(preprocessData: PreprocessData, topComponent: ComponentName) {
        LogUtil.logDebug(TAG, "cleanupResources clean cache")
        // Screenshot handling matches storeInitData: the extra-data URL if it parses, then the
        // main screenshot.
        val extraData = preprocessData.extraData
        if (extraData != null) {
            val screenshotUrl = runCatching {
                JSONObject(extraData).optString(SCREEN_SHOT_KEY)
            }.getOrNull()
            if (!screenshotUrl.isNullOrEmpty()) {
                ScreenShotCache.captureOrCached(context, screenshotUrl)
            }
        }
        ScreenShotCache.captureOrCached(context, preprocessData.screenshot)

        val topClassName = topComponent.className
        val topPackageName = topComponent.packageName
        // Fluid status is always turned off here, on both the cancel path and the normal end of
        // startCollect.
        AIFluidManager.notifyFluidStatus(context, false, topClassName, topPackageName)
    }

    /**
     * 将业务实体列表继续下发到收集层，供创建类或日程类后续链路复用。
     */
    private fun handleSchedules(dataEntity: List<IEntity>, preprocessData: PreprocessData) {
        // Schedules go on only when the schedule security result equals SECURITY_FILTER_PASS.
        if (dataEntity.isEmpty() || preprocessData.scheduleSecurityResult != SECURITY_FILTER_PASS) {
            LogUtil.logDebug(
                TAG,
                "handleSchedules dataEntity empty or securityFilter result not pass"
            )
            return
        }
        val allEntity = dataEntity.toBusinessEntities(context, startInfo.triggerType)
        if (allEntity.isNotEmpty()) {
            LogUtil.logDebug(
                TAG,
                "handleSchedules all entity: " + allEntity.toString().decodeBase64Twice()
            )
            val filteredEntity = allEntity.filterNot {
                it is CalendarSchedule && (it.type == SCHEDULE_CREATE_TYPE)
            }
            LogUtil.logDebug(
                TAG,
                "handleSchedules filteredEntity: " + filteredEntity.toString().decodeBase64Twice()
            )
            DataCollectRegistry.notifyEntitiesCollected(filteredEntity)
        }
    }

    private fun handleMasterParams(masterParams: List<MasterParamInfo>) {
        val totalEntities = ArrayList<IEntity>()
        // At most MAX_POINT_COUNT entries are sent. For example, five master parameters become the
        // first three.
        totalEntities.addAll(masterParams.take(MAX_POINT_COUNT))
        KeyLogTrack.logEntityMaster(totalEntities.size)
        LogUtil.logDebug(
            TAG,
            "handleMasterParams all entity: " + totalEntities.toString().decodeBase64Twice()
        )
        DataCollectRegistry.notifyEntitiesCollected(totalEntities)
    }

    private fun isValidTopComponent(
        topComponent: ComponentName,
        visibleComponentName: ComponentName?
    ): Boolean {
        // An empty class name or a null resolved component counts as no page and is logged as a
        // failure.
        if (topComponent.className.isEmpty() || visibleComponentName == null) {
            KeyLogTrack.logMemoryFail("no page")
            return false
        }
        return true
    }

    private fun reportStartTrack(topComponent: ComponentName, largeScreenNoteType: ScreenMode) {
        PrisaVanStartTrack.track(
            context, startInfo.triggerType.value,
            topComponent.packageName, topComponent.className, largeScreenNoteType.value.toString()
        )
        // The component is recorded in DSTrack so later tracking events for this run are tied to
        // it.
        DSTrack.setComponent(topComponent)
        DataCollectRegistry.notifyCollectStart()
    }

    private fun checkKeyguardForCollect(): Boolean {
        // Locked screen: the capsule is tracked as cancelled and true is returned, with no error
        // shown. Unlocked: the fail error is shown, the capsule is tracked with setSuccess, and
        // false is returned.
        if ((context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked) {
            DSTrack.FluidCapsuleExposure()
                .setStartTime(startInfo.startTime)
                .setCancelled()
                .track()
            return true
        } else {
            val errorMsg = context.getString(R.string.memory_fail)
            DataCollectRegistry.notifyError(ERROR_TOAST, errorMsg)
            DSTrack.FluidCapsuleExposure()
                .setStartTime(startInfo.startTime)
                .setSuccess()
                .track()
        }
        return false
    }

    private fun checkKeyguardForCollectRetry(): Boolean {
        // Used when the target component does not resolve to a valid page. Keyguard state picks
        // the branch here too.
        if ((context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked) {
            DSTrack.FluidCapsuleExposure()
                .setStartTime(startInfo.startTime)
                .setCancelled()
                .track()
            return true
        } else {
            val errorMsg = context.getString(R.string.memory_fail)
            DataCollectRegistry.notifyError(ERROR_TOAST, errorMsg)
            DSTrack.FluidCapsuleExposure()
                .setStartTime(startInfo.startTime)
                .setSuccess()
                .track()
        }
        return false
    }

    private fun reportSaveSuccess() {
        KeyLogTrack.logMemorySuccess()
        DSTrack.FluidCapsuleExposure()
            .setStartTime(startInfo.startTime)
            .setStarted()
            .track()
    }

    private fun applySceneInfo(preprocessData: PreprocessData) {
        val buss = getBussType(preprocessData)
        // Scene category is the business type from getBussType, or the scene name when that type
        // is empty.
        DSTrack.setSceneCategory(if (buss.isEmpty()) preprocessData.sceneName else buss)
        collectTime = preprocessData.collectTime
        collectTimestamp = preprocessData.collectTimestamp
    }

    private suspend fun getVisibleWindowComponents(context: Context): List<ComponentName> {
        // Keeps only visible windows whose type is one of the TabletSplitUtil windowing modes. A
        // non-empty result from the blacklist lookup makes full-screen collection unsupported.
        val windowInfos = OplusWindowManager().getVisibleWindowInfo(0)
            .filter { TabletSplitUtil.windowingModes.contains(it.type) }
        return ConfigInfoManager.getBlackListApps(context, windowInfos)
    }

    private fun getTopComponent(context: Context): ComponentName? {
        // May return null, which makes startCollect call checkKeyguardForCollect.
        val topComponent = OplusActivityManagerUtils.getTopActivityComponentName()
        LogUtil.logDebug(TAG, "pageCollect, topComponent: $topComponent")
        return topComponent
    }

    companion object {
        private const val TAG = "PageCollector"
        private const val VIRTUAL_PACKAGE = "MultipleWindows"
        private const val VIRTUAL_CLASS = "MultipleWindows"
        /**
         * The list types 2 and 3 are compared with FlashNoteType.listType. The negative values
         * below are error codes passed to DataCollectRegistry.notifyError.
         */
        private const val NOT_SUPPORT_FLASH_NOTE_TYPE = 2
        private const val NO_NETWORK_FLASH_NOTE_TYPE = 3
        private const val WECHAT_MINI_APP = "wxMiniApp"
        private const val IN_BLACK_LIST = 0
        private const val FETCH_BLACK_LIST_FAIL = 2
        private const val MAX_POINT_COUNT = 3
        private const val SECURITY_FILTER_PASS = 0
        private const val SCHEDULE_CREATE_TYPE = 1
        private const val SCREEN_SHOT_KEY = "focusWindowScreenshot"
        private const val ERROR_TOAST = -500
        private const val ERROR_MEMORY_STORE = -400
        private const val NOT_SUPPORT_CAPTURE = -120
        private const val NOT_SUPPORT_INFO = -110
    }
}

/*
 * Captures the foreground page after a trigger, turns it into preprocessed data, stores it and
 * reports the outcome through DataCollectRegistry. startCollect runs a fixed sequence. It finds
 * the top activity, resolves its FlashNoteType from config and stops any previous continuous
 * record. It then captures page data, saves an initial record when AI memory is supported,
 * preprocesses the page and stores the final record. A stored id leads to a success report and to
 * master-param, cater-order or schedule handling. AIFluidManager's status is set true before
 * preprocessing and false in handleStoreFailure and at the end of handleSuccessResult. memoryId,
 * collectTime and collectTimestamp carry state across these steps and can be read from outside.
 */
package app.prisavan.collector

import android.content.ComponentName
import android.content.Context
import app.extension.decodeBase64Twice
import app.prisavan.tracking.DSTrack
import app.prisavan.tracking.PrisaVanUtils
import app.prisavan.tracking.KeyLogTrack
import app.prisavan.tracking.toBusinessEntities
import app.prisavan.tracking.toPreprocessData
import collect.CollectStartInfo
import collector.CollectTask
import com.coloros.commons.LogUtil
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
import com.oplus.gleanerservice.prisavan.framework.schema.getBussType
import com.oplus.gleanerservice.prisavan.framework.schema.getCollectedInfoTitle
import com.oplus.gleanerservice.prisavan.framework.schema.getCollectedSubtitle
import com.oplus.gleanerservice.prisavan.framework.schema.getCollectedTitle
import com.oplus.gleanerservice.prisavan.framework.schema.isResultValid
import com.oplus.gleanerservice.prisavan.track.PrisaVanStartTrack
import datacollect.DataCollectRegistry
import datacollect2.DataCollectManager
import data.security.DataPreprocessManager
import data.security.VoiceDataProcess
import datastore.PaymentStorage
import file.collector.FileCollector
import prisavan.config.ConfigInfoManager
import prisavan.pick.AIFluidManager
import order.OrderStatus

/**
 * One task per trigger; startInfo supplies the trigger type, text content, screenshot uri, start
 * time and the continuous-record flags that branch several steps below.
 */
class NormalScreenshotCollector(
    private val context: Context,
    private val startInfo: CollectStartInfo
) : CollectTask {
    /**
     * Empty until processContinuousRecord gets an id from the initial save or handleSuccessResult
     * gets one from the final save; the later value overwrites the earlier.
     */
    var memoryId = ""
        private set
    /**
     * Both timestamps are copied from the preprocessed data in setTrackData, so they stay empty if
     * the task stops before storing.
     */
    var collectTime = ""
        private set
    var collectTimestamp = ""
        private set

    /**
     * Returns false early when there is no top activity or preprocessing is cancelled; otherwise
     * storeAndNotifyResult decides the result.
     */
    override suspend fun startCollect(): Boolean {
        LogUtil.logDebug(TAG, "NormalScreenshotCollector startCollect")
        DataCollectRegistry.notifyStart()
        // Without a foreground component nothing can be captured, so handleNoPage reports the
        // error before notifyActivityStart is ever sent.
        val topComponent = getTopComponent() ?: return handleNoPage()
        // 非特定应用判断
        val type = resolveFlashNoteType(topComponent)
        DataCollectRegistry.notifyActivityStart(startInfo, topComponent.className)
        // Runs before the page is captured and before the initial save, so a previous continuous
        // record is stopped before a new one is created.
        checkAndStopPrevious()
        val copyWithAppInfo = getScreenshotPageData(topComponent, type)
        // This local shadows the memoryId property: it is null when AI memory is unsupported, null
        // or empty when the initial save failed, and is passed on unchanged.
        val memoryId = processContinuousRecord(copyWithAppInfo, topComponent)
        // Status goes active before the possibly long preprocessing; the matching false comes
        // later from the store-failure or success path.
        AIFluidManager.notifyFluidStatus(context, true, topComponent.className, topComponent.packageName)
        val flashNoteData = preprocessPage(copyWithAppInfo,type.listType)
        // A cancelled preprocess skips the final save entirely, leaving any initial record from
        // processContinuousRecord as it was saved.
        if (flashNoteData.resultType == PreprocessData.ResultType.PREPROCESS_CANCEL) return false
        return storeAndNotifyResult(memoryId, flashNoteData, copyWithAppInfo,type,topComponent)
    }

    // 定位应用信息
    private fun getTopComponent(): ComponentName? {
        // May be null; the null still reaches tracking, so a missing page is recorded before
        // startCollect exits.
        val componentName = OplusActivityManagerUtils.getTopActivityComponentName()
        LogUtil.logDebug(TAG, "getTopComponentAndTrack, componentName: ${componentName?.className}")
        PrisaVanStartTrack.track(context, startInfo.triggerType.value, componentName?.packageName, componentName?.className)
        DSTrack.setComponent(componentName)
        return componentName
    }

    // 解析页面类型
    private suspend fun resolveFlashNoteType(topComponent: ComponentName): FlashNoteType {
        val packageName = topComponent.packageName
        val className = topComponent.className
        return ConfigInfoManager.getPrisaVanType(context, packageName, className)
    }

    // 获取页面数据
    private suspend fun getScreenshotPageData(topComponent: ComponentName, type: FlashNoteType): PageData {
        // The captured file path is replaced by the destination path from FileCollector; a null
        // filePath stays null, which later selects the continuous-record branches.
        val copyWithAppInfo = PageDataUtils().getScreenshotPageData(context, topComponent, flashNoteType = type)
        copyWithAppInfo.filePath?.let { copyWithAppInfo.filePath = FileCollector.getDstFilePath(it, context) }
        LogUtil.logDebug(TAG, "copyfile end, dstfile:${copyWithAppInfo.filePath}")
        LogUtil.logDebug(TAG, "startExtract, extract url: ${copyWithAppInfo.deepLink}, applink: ${copyWithAppInfo.appLink}")
        return copyWithAppInfo
    }

    /**
     * Records the failure in the key log, as registry error -500 and in exposure tracking, then
     * returns false so startCollect can return it directly.
     */
    private fun handleNoPage(): Boolean {
        KeyLogTrack.logMemoryFail("no page")
        val message = context.getString(R.string.memory_fail)
        DataCollectRegistry.notifyError(-500, message)
        DSTrack.FluidCapsuleExposure().setStartTime(startInfo.startTime).setSuccess().track()
        return false
    }

    // 预处理工作
    private suspend fun preprocessPage(copyWithAppInfo: PageData, listType: Int): PreprocessData {
        // Sent before either branch; when an initial record was saved, saveInitialData has already
        // sent this notification once.
        DataCollectRegistry.notifyCollectStart()
        // 数据处理
        return if (NetworkUtils.isNetworkConnected() && listType != 3) {
            // Used only when the network is connected and listType is not 3; any other case builds
            // the data locally.
            DataPreprocessManager.startProcess(
                context,
                copyWithAppInfo,
                startInfo.triggerType,
                startInfo.cuiContent,
                startInfo.screenshotUri
            )
        } else {
            LogUtil.logWarn(TAG, "no network")
            // Builds the preprocessed data from the page, tagged NO_NETWORK, so storage and
            // reporting still proceed without the online step.
            copyWithAppInfo.toPreprocessData(
                context,
                startInfo.triggerType,
                startInfo.cuiContent,
                startInfo.screenshotUri,
                PreprocessData.ResultType.NO_NETWORK
            )
        }
    }

    /**
     * Returns null without touching storage when AI memory support is not true (false or null);
     * otherwise returns the id from the initial save.
     */
    private suspend fun processContinuousRecord(copyWithAppInfo: PageData, topComponent: ComponentName): String? {
        if (PrisaVanUtils.isAIMemorySupported(context) != true) return null

        // 存储数据的入口
        val id = saveInitialData(copyWithAppInfo)
        LogUtil.logDebug(TAG, "Store init data, memoryId: $id")
        // A failed initial save reports a store failure (error -400, since isUpdate is false), yet
        // the id is still returned and startCollect continues.
        if (id.isNullOrEmpty()) {
            handleStoreFailure(topComponent)
            return id
        }
        // From here the property holds the initial record id; handleSuccessResult may replace it
        // after the final save.
        memoryId = id
        DataPreprocessManager.setStoreResult(memoryId)
        // These calls run in sequence and must all complete before startCollect moves on to
        // preprocessPage.
        DataCollectManager.getInstance().savePreviousMemoryId()
        DataCollectManager.getInstance().awaitDataStored()
        DataCollectManager.getInstance().awaitAnimation(memoryId)
        return memoryId
    }

    private suspend fun checkAndStopPrevious() {
        LogUtil.logDebug(TAG, "startCollect, continuousRecord: ${startInfo.isContinuousRecord}  prevMemoryId: ${startInfo.prevMemoryId}")
        // Acts only for a continuous record that also names a previous memory id; either condition
        // missing makes this a no-op.
        if (!startInfo.isContinuousRecord || startInfo.prevMemoryId.isNullOrEmpty()) return
        // Stops the previous record's data, structured-message and voice-message processing, in
        // that order.
        DataCollectManager.getInstance().stopPreviousData(context)
        DataPreprocessManager.stopStructMessageProcess()
        VoiceDataProcess.stopVoiceMessageProcess()
    }

    private suspend fun storeAndNotifyResult(memoryId: String?, flashNoteData: PreprocessData, copyWithAppInfo: PageData,type: FlashNoteType,topComponent: ComponentName
    ): Boolean {
        setTrackData(flashNoteData)
        // The unfiltered entity list is kept aside, so storage sees only the filtered entities
        // while later entity handling gets the full list back.
        val entityList = flashNoteData.dataEntity
        filterEntities(flashNoteData)

        // 截图uri转换为本地路径
        flashNoteData.screenshot = PageDataUtils().getRealPathFromUri(context, flashNoteData.screenshot) ?: flashNoteData.screenshot
        // 存储
        val id = PaymentStorage.saveData(
            context, flashNoteData, memoryId, true, PaymentStorage.StorageStage.FLUID_DATA.value
        )

        // A null or empty id means the final save failed.
        if (id.isNullOrEmpty()) {
            // Failure is reported unless this is a continuous record with a file path and an
            // initial memoryId. Example: continuous, filePath set, memoryId from the initial save
            // leads to reportResult with that initial id.
            if (copyWithAppInfo.filePath.isNullOrEmpty() || !startInfo.isContinuousRecord || memoryId.isNullOrEmpty()) {
                // With isUpdate true, a continuous record ends with notifyCollectFinished instead
                // of error -400.
                handleStoreFailure(topComponent, true)
            } else {
                DataPreprocessManager.setStoreResult(memoryId)
                DataCollectManager.getInstance().awaitCollectResult()
                reportResult(memoryId, flashNoteData,copyWithAppInfo, type)
            }
            return false
        }
        // Restores the list captured before filtering, so processEntities sees every entity, not
        // only the stored types.
        flashNoteData.dataEntity = entityList
        handleSuccessResult(id, flashNoteData,copyWithAppInfo,type,topComponent)
        return false
    }

    /**
     * Called before saving, so the scene category and timestamps are set even when the save later
     * fails.
     */
    private fun setTrackData(flashNoteData: PreprocessData) {
        DSTrack.setSceneCategory(flashNoteData.sceneName)
        collectTime = flashNoteData.collectTime
        collectTimestamp = flashNoteData.collectTimestamp
    }

    private fun filterEntities(flashNoteData: PreprocessData) {
        // Keeps only CaterOrderInfo, BillInfo, BaseSchedule and MasterParamInfo; an empty result
        // becomes null rather than an empty list.
        flashNoteData.dataEntity = flashNoteData.dataEntity
            ?.filter { it is CaterOrderInfo || it is BillInfo || it is BaseSchedule || it is MasterParamInfo }
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * isUpdate is true only from storeAndNotifyResult; the initial-save path passes false and
     * therefore always notifies error -400.
     */
    private fun handleStoreFailure(topComponent: ComponentName, isUpdate: Boolean = false) {
        KeyLogTrack.logMemoryFail("store failed")
        DSTrack.FluidCapsuleExposure().setStartTime(startInfo.startTime).setPartialSuccess().track()
        LogUtil.logDebug(TAG, "startCollect, store failed")
        if (isUpdate && startInfo.isContinuousRecord) {
            DataCollectRegistry.notifyCollectFinished()
        } else {
            val message = context.getString(R.string.add_fail)
            DataCollectRegistry.notifyError(-400, message)
        }
        AIFluidManager.notifyFluidStatus(context, false, topComponent.className, topComponent.packageName)
    }

    /**
     * Saves a locally built record with no prior id under CONTINUOUS_STAGE_ONE; the caller treats
     * a null or empty id as failure.
     */
    private suspend fun saveInitialData(copyWithAppInfo: PageData): String? {
        val preprocessData = copyWithAppInfo.toPreprocessData(
            context,
            startInfo.triggerType,
            startInfo.cuiContent,
            startInfo.screenshotUri
        )
        val id = PaymentStorage.saveData(
            context,
            preprocessData,
            null,
            false,
            PaymentStorage.StorageStage.CONTINUOUS_STAGE_ONE.value
        )
        DataCollectRegistry.notifyCollectStart()
        return id
    }

    /**
     * Sets memoryId, tracks success, reports the result, processes entities, then sets the fluid
     * status to false, in that order.
     */
    private suspend fun handleSuccessResult(id: String, flashNoteData: PreprocessData,copyWithAppInfo: PageData
                                            ,type: FlashNoteType,topComponent: ComponentName
    ) {
        memoryId = id
        LogUtil.logDebug(TAG, "startCollect, store success")
        DataPreprocessManager.setStoreResult(memoryId)
        KeyLogTrack.logMemorySuccess()
        DSTrack.FluidCapsuleExposure().setStartTime(startInfo.startTime).setStarted().track()
        // For a valid continuous record, the report waits on the collect result only when a file
        // path exists; without one, collection is marked finished and no success is reported.
        // Every other case reports at once.
        if (startInfo.isContinuousRecord && isResultValid(flashNoteData)) {
            val filePath = copyWithAppInfo.filePath
            if (filePath.isNullOrEmpty()) DataCollectRegistry.notifyCollectFinished()
            else {
                DataCollectManager.getInstance().awaitCollectResult() // 持续化记忆等待结果
                reportResult(id, flashNoteData,copyWithAppInfo, type)
            }
        } else {
            reportResult(id, flashNoteData,copyWithAppInfo, type)
        }
        // 橙派订单、日程实体
        processEntities(flashNoteData, flashNoteData.dataEntity,topComponent,type,copyWithAppInfo,id)
        // 速乐请求后关闭等待动画
        AIFluidManager.notifyFluidStatus(context, false, topComponent.className, topComponent.packageName)
    }

    // 结果通知
    private fun reportResult(id: String, flashNoteData: PreprocessData,copyWithAppInfo: PageData, type: FlashNoteType) {
        // The business type and page type feed the title, info-title and subtitle builders;
        // pageType is derived from the deep link and file path through the FlashNoteType.
        val bussType = getBussType(flashNoteData)
        val pageType = type.getPageType(copyWithAppInfo.deepLink, copyWithAppInfo.filePath)
        DataCollectRegistry.notifyCollectSuccess(
           id,
            flashNoteData.getCollectedTitle(context, startInfo.triggerType, pageType),
            flashNoteData.getCollectedInfoTitle(context, startInfo.triggerType, bussType, pageType),
            flashNoteData.getCollectedSubtitle(context, flashNoteData, bussType, pageType, copyWithAppInfo.filePath),
            filePath = copyWithAppInfo.filePath
        )
    }

    // 处理实体
    private suspend fun processEntities(flashNoteData: PreprocessData, dataEntity: List<IEntity>?,topComponent: ComponentName
                                        , type: FlashNoteType
                                        , copyWithAppInfo: PageData, id: String) {
        // Entity handling is exclusive: master params win, then the first cater order, and only
        // otherwise schedules.
        if (dataEntity == null) return
        // 师傅主参数
        val masterParams = dataEntity.filterIsInstance<MasterParamInfo>()
        // Example: a list with one MasterParamInfo and one CaterOrderInfo reaches only
        // handleMasterParams.
        if (masterParams.isNotEmpty()) {
            handleMasterParams(masterParams)
            return
        }
        //橙派订单
        val caterOrder = dataEntity.filterIsInstance<CaterOrderInfo>().firstOrNull()
        // Only the first CaterOrderInfo is used; any others are ignored.
        if (caterOrder != null) {
            handleCaterOrder(caterOrder,topComponent,type,copyWithAppInfo,id)
            return
        }
        //日程实体
        scheduleEntities(dataEntity,flashNoteData.scheduleSecurityResult)
    }



    // 日程处理
    private fun scheduleEntities(dataEntity: List<IEntity>, scheduleSecurityResult: Int) {
        // 安全过滤未通过时不处理日程
        if (dataEntity.isEmpty() || scheduleSecurityResult != 0) {
            // Nothing is notified when the list is empty or scheduleSecurityResult is anything
            // other than 0.
            LogUtil.logDebug(TAG, "dataEntity empty or securityFilter result not pass")
            return
        }
        // 日程
        val scheduleInfo = dataEntity.toBusinessEntities(context, startInfo.triggerType)
        if (scheduleInfo.isNotEmpty()) {
            LogUtil.logDebug(TAG, "startCollect schedule $scheduleInfo")
            // Drops only CalendarSchedule items whose type is 1; other converted entities pass
            // through. An empty conversion notifies nothing.
            val scheduleList = scheduleInfo.filter {
                !(it is CalendarSchedule &&
                        it.type == 1)
            }
            DataCollectRegistry.notifyEntitiesCollected(scheduleList)
        }
    }

    // 处理主参数实体
    private fun handleMasterParams(entities: List<MasterParamInfo>) {
        // At most three entities are logged and notified. Example: five inputs lead to
        // logEntityMaster(3).
        val list = entities.take(3) //取前三条
        KeyLogTrack.logEntityMaster(list.size)
        LogUtil.logDebug(TAG, "handleMasterParams all entity: ${list.toString().decodeBase64Twice()}")
        DataCollectRegistry.notifyEntitiesCollected(list)
    }



    // 处理橙派实体数据
    private suspend fun handleCaterOrder(
        entity: CaterOrderInfo,
        topComponent: ComponentName,
        currentType: FlashNoteType,
        copyWithAppInfo: PageData,
        id: String
    ) {
        // 读取流转卡片黑名单
        val packageName = topComponent.packageName
        val className = topComponent.className
        // The result is used twice: 0 sets isAIFluidBackList unless textType is wxMiniApp, and 2
        // stops the card below.
        val blackListResult = PrisaVanUtils.checkAIFluidBlacklist(packageName, className)
        // 如果是微信小程序，跳过黑名单检查
        copyWithAppInfo.isAIFluidBackList = currentType.textType != "wxMiniApp" && blackListResult == 0
        LogUtil.logDebug(TAG, "handleCaterOrder AIFluidBlacklist result: ${copyWithAppInfo.isAIFluidBackList}")

        val ruleApplets = ConfigInfoManager.getRuleApplet()
        // Stays false outside wxMiniApp pages; on one, it becomes the matched rule's disabled
        // flag, or null when no rule id matches appletId.
        var isWeChatMiniProgramDisabled: Boolean? = false
        val weChatAppId = copyWithAppInfo.appletId
        if (currentType.textType == "wxMiniApp") {
            val matchedApplet = ruleApplets.find { it.id == weChatAppId }
            val effectiveAppId = matchedApplet?.origId
            isWeChatMiniProgramDisabled = matchedApplet?.disabled
            // appletId is rewritten to the matched rule's origId, or an empty string when no rule
            // matches or origId is null; the old value survives only in weChatAppId.
            copyWithAppInfo.appletId = effectiveAppId ?: ""
            LogUtil.logDebug(
                TAG, "handleCaterOrder WeChat Mini Program detected: " +
                        "${weChatAppId?.decodeBase64Twice()}, ${effectiveAppId?.decodeBase64Twice()}, $isWeChatMiniProgramDisabled"
            )
        }

        // Any one condition stops the card: blacklist result 2, a cancelled or completed order, or
        // a disabled applet. A null disabled flag does not stop it.
        if (blackListResult == 2 ||
            entity.orderStatus == OrderStatus.CANCELLED.value ||
            entity.orderStatus == OrderStatus.COMPLETED.value ||
            isWeChatMiniProgramDisabled == true
        ) {
            LogUtil.logErrorDetail(TAG, "startCollect get blacklist fail or order status , don't call AIFluidCard")
            return
        }
        LogUtil.logDebug(TAG, "handleCaterOrder startCollect try to Call AIFluidCard, entity: ${entity.toString().decodeBase64Twice()}")
        // Passes the page data with its rewritten appletId and blacklist flag, together with the
        // stored record id.
        AIFluidManager.setAIFluidData(context,entity, copyWithAppInfo, id)
    }

    companion object {
        private const val TAG = "NormalScreenshotCollector"
    }
}

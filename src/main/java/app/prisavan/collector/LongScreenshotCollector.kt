/*
 * Collects the foreground page when a long screenshot is triggered. It reads the top activity and
 * reports the start to tracking. For a continuous record it stops the previous collection, then
 * extracts the page data and turns it into preprocess data, with the screenshot URI resolved to a
 * real path where possible. It stores that data and reports the outcome through
 * DataCollectRegistry and DSTrack. notifyStart is always sent first, and then exactly one of
 * notifyError or notifyCollectSuccess follows, depending on the branch.
 */
package app.prisavan.collector

import android.content.Context
import app.prisavan.tracking.DSTrack
import app.prisavan.tracking.KeyLogTrack
import app.prisavan.tracking.toPreprocessData
import collect.CollectStartInfo
import collector.CollectTask
import com.coloros.commons.LogUtil
import com.coloros.commons.utils.OplusActivityManagerUtils
import com.oplus.gleanerservice.prisavan.R
import com.oplus.gleanerservice.prisavan.framework.schema.getCollectedInfoTitle
import com.oplus.gleanerservice.prisavan.framework.schema.getCollectedSubtitle
import com.oplus.gleanerservice.prisavan.framework.schema.getCollectedTitle
import com.oplus.gleanerservice.prisavan.track.PrisaVanStartTrack
import data.security.DataPreprocessManager
import data.security.VoiceDataProcess
import datacollect.DataCollectRegistry
import datacollect2.DataCollectManager
import datastore.PaymentStorage

internal class LongScreenshotCollector(
    private val context: Context,
    private val startInfo: CollectStartInfo
) : CollectTask {
    companion object {
        private const val TAG = "LongScreenshotCollector"
    }

    /**
     * On every path this returns false; the caller learns the actual outcome through the registry
     * notifications.
     */
    override suspend fun startCollect(): Boolean {
        LogUtil.logDebug(TAG, "LongScreenshotCollector startCollect")
        val dataCollectRegistry = DataCollectRegistry
        dataCollectRegistry.notifyStart()

        // 获取前台页面组件
        val componentName = OplusActivityManagerUtils.getTopActivityComponentName()
        val className = componentName?.className
        LogUtil.logDebug(TAG, "pageCollect, componentName: $className")
        // 上报信息
        PrisaVanStartTrack.track(
            context, startInfo.triggerType.value,
            componentName?.packageName, componentName?.className
        )

        // The component is set before any FluidCapsuleExposure is tracked below, including in the
        // no-page branch, even when componentName is null.
        DSTrack.setComponent(componentName)

        // Without a top activity there is no page to collect, so this reports error -500 with the
        // memory_fail text, tracks the exposure and stops before any extraction or storage.
        if (className == null) {
            KeyLogTrack.logMemoryFail("no page")
            val errorMessage = context.getString(R.string.memory_fail)
            dataCollectRegistry.notifyError(-500, errorMessage)
            DSTrack.FluidCapsuleExposure()
                .setStartTime(startInfo.startTime).setSuccess()
                .track()
            return false
        }

        // 停止上一次的采集
        if (startInfo.isContinuousRecord &&
            !startInfo.prevMemoryId.isNullOrEmpty()
        ) {
            // This runs only for a continuous record whose previous memory id is non-empty. It
            // stops the previous data collection, the structured-message preprocessing and the
            // voice-message processing before the new page is read.
            LogUtil.logDebug(TAG, "Stop previous collection, memoryId: ${startInfo.prevMemoryId}")
            DataCollectManager.getInstance().stopPreviousData(context)
            DataPreprocessManager.stopStructMessageProcess()
            VoiceDataProcess.stopVoiceMessageProcess()
        }

        val pageDataUtils = PageDataUtils()
        // 获取数据
        val curDataView = pageDataUtils.getScreenshotPageData(context, componentName)
        curDataView.filePath = ""
        LogUtil.logDebug(TAG, "startExtract, extract url: ${curDataView.deepLink}," +
                " applink: ${curDataView.appLink}")


        // save section
        val saveSectionData = curDataView.toPreprocessData(
            context, startInfo.triggerType,
            startInfo.cuiContent,
            startInfo.screenshotUri)

        // The scene category comes from the converted data, so tracking carries the scene resolved
        // by toPreprocessData.
        DSTrack.setSceneCategory(saveSectionData.sceneName)
        // 获取截图的真实路径
        val screenshotPath = saveSectionData.screenshot
        val realFilePath = PageDataUtils().getRealPathFromUri(context,
            screenshotPath
        )
        // When the URI cannot be resolved to a file path, the original screenshot value is stored
        // unchanged.
        saveSectionData.screenshot = realFilePath ?: saveSectionData.screenshot
        
        // 存储数据获取memoryId
        val saveMemoryId = PaymentStorage.saveData(context, saveSectionData)
        LogUtil.logDebug(TAG, "saveData result -- $saveMemoryId")

        // A null or empty memory id counts as a storage failure. The exposure is tracked as
        // partial success, error -400 with the add_fail text is reported, and no success UI is
        // shown.
        if (saveMemoryId.isNullOrEmpty()) {
            KeyLogTrack.logMemoryFail("store failed")
            DSTrack.FluidCapsuleExposure()
                .setStartTime(startInfo.startTime).setPartialSuccess()
                .track()

            LogUtil.logDebug(TAG, "startCollect, store failed")
            val errorMessage = context.getString(R.string.add_fail)
            dataCollectRegistry.notifyError(-400, errorMessage)
        } else {
            // 存储成功
            LogUtil.logDebug(TAG, "startCollect, store success")
            KeyLogTrack.logMemorySuccess()
            DSTrack.FluidCapsuleExposure()
                .setStartTime(startInfo.startTime).setStarted()
                .track()

            // 设置图片采集开关状态为ready
            DataCollectManager.getInstance().setImageStageReady()

            // 弹出UI
            dataCollectRegistry.notifyCollectSuccess(
                saveMemoryId,
                saveSectionData.getCollectedTitle(context, startInfo.triggerType),
                saveSectionData.getCollectedInfoTitle(context, startInfo.triggerType),
                saveSectionData.getCollectedSubtitle(context, saveSectionData),
                false
            )

        }

        return false
    }
}

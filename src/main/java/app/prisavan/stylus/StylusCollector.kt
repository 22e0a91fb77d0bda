/*
 * Saves a stylus-triggered capture as a minimal record and reports the outcome through
 * DataCollectRegistry. The screenshot URI must be non-empty before anything is tracked or stored.
 * The record is built from defaults plus the calling package, its app name, the screenshot and the
 * trigger type. PaymentStorage.saveData returns an id, and a null or empty id counts as failure.
 * Success and failure each send a matching exposure event and a registry notification.
 */
package app.prisavan.stylus

import android.content.Context
import app.prisavan.tracking.DSTrack
import app.prisavan.tracking.PrisaVanUtils
import app.prisavan.tracking.KeyLogTrack
import collect.CollectStartInfo
import collector.CollectTask
import com.coloros.commons.LogUtil
import com.coloros.commons.utils.OplusActivityManagerUtils
import com.coloros.commons.utils.PackageManagerUtils
import com.oplus.gleanerservice.prisavan.R
import com.oplus.gleanerservice.prisavan.framework.schema.PreprocessData
import com.oplus.gleanerservice.prisavan.framework.schema.getCollectedInfoTitle
import com.oplus.gleanerservice.prisavan.framework.schema.getCollectedSubtitle
import com.oplus.gleanerservice.prisavan.framework.schema.getCollectedTitle
import com.oplus.gleanerservice.prisavan.track.PrisaVanStartTrack
import datacollect.DataCollectRegistry
import datacollect2.DataCollectManager
import datastore.PaymentStorage
import org.json.JSONObject

/**
 * 描述: 手写笔采集器
 */
class StylusCollector(
    private val context: Context,
    private val collectStartInfo: CollectStartInfo
) : CollectTask {

    companion object {
        private const val TAG = "StylusCollector"
    }

    override suspend fun startCollect(): Boolean {
        LogUtil.logDebug(TAG, "startCollect")
        val dataCollectRegistry = DataCollectRegistry
        // Listeners are told the collection has started before any validation, so every later path
        // ends in either an error or a success notification.
        dataCollectRegistry.notifyStart()

        // 获取前台应用组件名
        val currentPackageName = OplusActivityManagerUtils.getTopActivityComponentName()
        val callPrisaVanApp = collectStartInfo.packageName // 调用闪记的应用包名
        val collectImage = collectStartInfo.screenshotUri
        // An empty screenshot ends the task with error -500, the memory_fail message and a
        // cancelled exposure event.
        if (collectImage.isEmpty()) {
            KeyLogTrack.logMemoryFail("Image is empty")
            dataCollectRegistry.notifyError(
                -500,
                context.getString(R.string.memory_fail)
            )
            DSTrack.FluidCapsuleExposure()
                .setStartTime(collectStartInfo.startTime)
                .setCancelled()
                .track()
            return false
        }
        // Start tracking runs only once the screenshot check has passed.
        PrisaVanStartTrack.track(context, collectStartInfo.triggerType.value, callPrisaVanApp, "")

        // 打点初始化
        DSTrack.setComponent(currentPackageName)

        // 构建 extra JSON
        val extraJson = runCatching {
            // If building the JSON throws, extraJson becomes null and the record stores an empty
            // string.
            JSONObject().apply {
                putOpt("triggerType", collectStartInfo.triggerType.value)
            }.toString()
        }.getOrNull()

        // A null app name falls back to "unknown app" as the title.
        val appName = PackageManagerUtils.getAppName(context, callPrisaVanApp)

        // 构建 PreprocessData 并保存（使用默认值）
        val newExpressUid = PreprocessData(
            packageName = callPrisaVanApp,
            activityName = "",
            collectTime = PrisaVanUtils.formatShortDateTime(System.currentTimeMillis()),
            collectTimestamp = System.currentTimeMillis().toString(),
            title = appName ?: "unknown app",
            updateTimestamp = "",
            text = "",
            audioFile = null,
            categories = listOf("common"),
            screenshot = collectImage,
            deepLink = "",
            dataAbstract = PreprocessData.DataAbstract.createDefault(), // 空摘要数据
            sceneName = "common",
            appName = null,
            extraData = extraJson ?: "",
            summaryType = 0,
            scheduleSecurityResult = 0
        )
        // The returned id identifies the stored record and is passed on to the success
        // notification.
        val expressUid = PaymentStorage.saveData(context, newExpressUid)
        LogUtil.logDebug(TAG, "$TAG saveData result -- $expressUid")

        // Both null and empty ids are treated as a failed store.
        val isStoreSuccess = !expressUid.isNullOrEmpty()
        if (isStoreSuccess) {
            LogUtil.logDebug(TAG, "$TAG startCollect, store success")
            KeyLogTrack.logMemorySuccess()
            DSTrack.FluidCapsuleExposure()
                .setStartTime(collectStartInfo.startTime)
                .setStarted()
                .track()

            // The image stage is marked ready before listeners receive the success notification
            // with titles derived from the saved record.
            DataCollectManager.getInstance().setImageStageReady()
            dataCollectRegistry.notifyCollectSuccess(
                expressUid,
                newExpressUid.getCollectedTitle(context, collectStartInfo.triggerType),
                newExpressUid.getCollectedInfoTitle(context, collectStartInfo.triggerType),
                newExpressUid.getCollectedSubtitle(context, newExpressUid),
                false
            )
        } else {
            // A failed store is tracked as partial success and reported as error -400 with the
            // add_fail message.
            KeyLogTrack.logMemoryFail("$TAG store failed")
            DSTrack.FluidCapsuleExposure()
                .setStartTime(collectStartInfo.startTime)
                .setPartialSuccess()
                .track()
            LogUtil.logDebug(TAG, "$TAG startCollect, store failed")
            dataCollectRegistry.notifyError(
                -400,
                context.getString(R.string.add_fail)
            )
        }

        // The method returns false on every path, and callers learn the outcome through the
        // registry notifications.
        return false
    }
}

/*
 * Validates a pickup-code observe request and turns it into a PickupCodeTaskInfo, which is handed
 * back through PreProcessor.report. doProcess first works out the target task, component, label
 * and user from the bundle and TaskUtil, and rejects multi-open and non-listed packages right
 * away. The rest runs in an IO coroutine. There it may bring the applet forward to collect its app
 * ID and link, checks the applet white list and rejects duplicates already in TaskRegistry. It
 * then rewrites the URL with replaceTargetUrlIfNeed and attaches the H5 parse rules. Each return
 * path in doProcess calls report once, with status 0 only on success.
 */
package app.pickupcode

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.Messenger
import app.applet.AppletWechatExtractor
import app.zentelio.ZenteLioWindowManager
import app.zentelio.ZenteLioWindowWrapper
import app.launch.MultiAppUtils
import app.launch.ObserveLog
import app.launch.TaskUtil
import app.observe.config.ObserveConfigManager
import app.observe.config.PickupCodeOderH5ParseConfig
import app.observe.status.ObserveType
import app.task.ObserveTaskManager
import app.task.TaskRegistry
import com.coloros.commons.ixvitor.task.ObserveCommonConfigManager
import com.oplus.ixvitor.config.PickUpCodeObserveConfig
import com.oplus.ixvitor.impl.pickupcode.PickupCodeTaskInfo
import task.core.PreProcessor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PickupCodePreProcessor(
    val context: Context,
    taskKey: String
) : PreProcessor(taskKey) {

    /**
     * Only components whose package is in this list get past the synchronous checks in doProcess.
     */
    private val whitelistPackages = listOf(WECHAT_PKG, ALIPAY_PKG)

    companion object {
        private const val TAG = "PickupCodePreProcessor"
        private const val WECHAT_PKG = "com.tencent.mm"
        private const val ALIPAY_PKG = "com.eg.android.AlipayGphone"

        /**
         * 检查目标url是否需要替换
         */
        fun replaceTargetUrlIfNeed(
            config: PickUpCodeObserveConfig?,
            targetAppId: String?,
            targetUrl: String
        ): String {
            if (config != null) {
                // Only the first rule whose targetAppId matches is used, so if its mappings have
                // no hit, later rules for the same appId are never tried. Matching is by
                // substring, not prefix: with originUrlPrefix "pages/order" and targetUrl
                // "pages/order/detail?id=1", the whole URL is replaced by mappingUrl and the query
                // is dropped.
                val urlMappingInfo =
                    config.urlMappingRules.firstOrNull { it.targetAppId == targetAppId }
                if (urlMappingInfo != null) {
                    val urlMapping = urlMappingInfo.urlMappings.firstOrNull {
                        targetUrl.contains(it.originUrlPrefix)
                    }
                    return if (urlMapping != null) {
                        ObserveLog.debug(TAG, "replaceTargetUrlIfNeed: update ${urlMappingInfo.label} targetUrl")
                        urlMapping.mappingUrl
                    } else {
                        targetUrl
                    }
                } else {
                    return targetUrl
                }
            } else {
                return targetUrl
            }
        }
    }

    override fun doProcess(bundle: Bundle, callback: ObserveTaskManager.TaskCallback) {
        // A null config or a null isSupportAppClone both count as no clone support. A multi-open
        // WECHAT_PKG then ends the request whatever package is targeted.
        val isSupportAppClone = config?.isSupportAppClone ?: false
        ObserveLog.debug(TAG, "doProcess: isSupportAppClone: $isSupportAppClone")
        if (!isSupportAppClone && MultiAppUtils.isMultiOpen(WECHAT_PKG)) {
            ObserveLog.info(TAG, "doProcess: wechat open multi, skip observe")
            PreProcessor.report(
                3,
                taskKey,
                8,
                null,
                callback
            )
            return
        }
        var targetComponent =
            bundle.getParcelable("targetComponent", ComponentName::class.java)
        // -1 marks an absent task id, and userId stays 0 unless a live task is found below.
        var targetTaskId = bundle.getInt("targetTaskId", -1)
        var targetLabel = bundle.getString("targetLabel")
        var userId = 0
        // An explicit task id wins, and the live task's top activity and label replace the bundle
        // values. If no task has that id, the bundle's component and label are kept with userId 0.
        if (targetTaskId != -1) {
            val task = TaskUtil.findTask { it.taskId == targetTaskId }
            if (task != null) {
                targetComponent = task.topActivity
                targetLabel = task.taskDescription?.label
                userId = TaskUtil.getUserId(task)
            }
        } else if (targetComponent != null) {
            val task = TaskUtil.findTask { it.topActivity == targetComponent }
            if (task != null) {
                ObserveLog.debug(TAG, "doProcess: update targetTaskId, targetLabel and userId")
                targetTaskId = task.taskId
                targetLabel = task.taskDescription?.label
                userId = TaskUtil.getUserId(task)
                // A non-zero user on a multi-open package is rejected on this path only, because
                // the task-id branch above has no such check.
                if (userId != 0 && MultiAppUtils.isMultiOpen(targetComponent.packageName)) {
                    ObserveLog.error(
                        TAG,
                        "doProcess: targetTaskId is -1 and userId is not 0, stop observe"
                    )
                    PreProcessor.report(
                        3,
                        taskKey,
                        5,
                        null,
                        callback
                    )
                    return
                }
            }
        }
        ObserveLog.info(
            TAG,
            "doProcess start get taskId: ${targetTaskId}, component: $targetComponent, label: $targetLabel, userId: $userId"
        )
        // Reached when neither the bundle nor a found task supplied a component.
        if (targetComponent == null) {
            ObserveLog.error(TAG, "doProcess: targetComponent is null")
            PreProcessor.report(3, taskKey, 5, null, callback)
            return
        }
        val packageName = targetComponent.packageName
        if (!whitelistPackages.contains(packageName)) {
            ObserveLog.error(TAG, "doProcess: package name is not WECHAT_PKG")
            PreProcessor.report(3, taskKey, 8, null, callback)
            return
        }
        // From here the work runs in a fresh IO-dispatched scope that is not tied to this object.
        // doProcess therefore returns before report is called, and callback is invoked from an IO
        // thread.
        CoroutineScope(Dispatchers.IO).launch {
            ObserveLog.debug(TAG, "process in io thread")
            // 获取参数
            val messenger = bundle.getParcelable("messenger", Messenger::class.java)
            // Defaults apply when config or the field is null: interval 60000 and
            // executionDuration 1800000.
            val timeoutMills = this@PickupCodePreProcessor.config?.interval ?: 60000L
            var targetUrl = bundle.getString("targetUrl")
            var targetAppId = bundle.getString("targetAppId")
            val executionDuration =
                this@PickupCodePreProcessor.config?.executionDuration
                    ?: 1800000L
            // 是否是订单详情页
            val isOrderDetailPage = bundle.getBoolean("isOrderDetailPage")
            ObserveLog.info(TAG, "doProcess: isOrderDetailPage = $isOrderDetailPage targetUrl = $targetUrl appId = $targetAppId")
            // 拉起小程序文章
            var startWindowResult = 0
            // Without both appId and URL, the applet is brought up with
            // startZenteLioWindowIfProgramInBack and its link is read by PickupCodeHelper.collect.
            // The 1000 ms delay gives the window time before collection.
            if (targetAppId.isNullOrEmpty() || targetUrl.isNullOrEmpty()) {
                ObserveLog.debug(TAG, "doProcess: appId or targetUrl is null")
                startWindowResult =
                    TaskUtil.startZenteLioWindowIfProgramInBack(
                        context = context,
                        taskId = targetTaskId,
                        isProgramInFront = TaskUtil.isAppletFrontInScreen(targetTaskId)
                    )
                delay(1000)
                // 获取小程序文章URL
                val result = PickupCodeHelper.collect(context = this@PickupCodePreProcessor.context.applicationContext, componentName = targetComponent)
                // Any other result type leaves targetUrl and targetAppId unchanged, which leads to
                // the failure report below when they are still empty.
                if (result is AppletWechatExtractor.CollectResult) {
                    targetUrl = result.appletAppLink
                    targetAppId = result.appletAppId
                }
                // Window params are cleared only when the applet is not in front and
                // startWindowResult is 0. The task id is looked up again by label and userId
                // instead of reusing targetTaskId, and a null targetLabel skips clearing.
                if (!TaskUtil.isAppletFrontInScreen(targetTaskId) && startWindowResult == 0) {
                    targetLabel?.run {
                        ObserveLog.debug(TAG, "doProcess: after getArticleContent, clearZenteLioParam")
                        val newTaskId = TaskUtil.getTaskIdByLabel(this, userId)
                        ZenteLioWindowManager.clearZenteLioParams(taskId = newTaskId)
                        // 清除标志位
                        ZenteLioWindowWrapper.clearZenteLioParam(newTaskId)
                    }
                }
                if (targetAppId.isNullOrEmpty() || targetUrl.isNullOrEmpty()) {
                    ObserveLog.debug(TAG, "doProcess: after getArticleContent, appId or targetUrl is steel null")
                    PreProcessor.report(3, taskKey, 12, null, callback)
                    return@launch
                }
            }
            // Past this check, only WECHAT_PKG targets whose appId is in the common applet white
            // list continue. Every other package, ALIPAY_PKG included, reports the same code as
            // the earlier package rejection.
            if (targetComponent.packageName == WECHAT_PKG) {
                if (!ObserveCommonConfigManager.isInWechatAppWhiteList(targetAppId)) {
                    ObserveLog.debug(TAG, "doProcess: this applet is not in whitelist")
                    PreProcessor.report(3, taskKey, 8, null, callback)
                    return@launch
                }
            } else {
                ObserveLog.debug(TAG, "doProcess: this applet is not in whitelist")
                PreProcessor.report(3, taskKey, 8, null, callback)
                return@launch
            }

            ObserveLog.debug(TAG, "doProcess start real : $targetUrl")
            // A request counts as a duplicate when a running PickupCodeTask has the same URL,
            // label, package and userId. The URL compared here is the one from before
            // replaceTargetUrlIfNeed runs below.
            val task = TaskRegistry.findTask {
                it is PickupCodeTask && (it.taskInfo as PickupCodeTaskInfo).targetUrl == targetUrl && it.targetLabel == targetLabel && it.packageName == targetComponent.packageName && it.taskInfo.userId  == userId
            }
            if (task != null) {
                ObserveLog.debug(TAG, "task already running")
                PreProcessor.report(3, taskKey, 4, null, callback)
                return@launch
            }
            // 替换targetUrl
            val urlMappingData = ObserveConfigManager.readObserveConfigByType<PickUpCodeObserveConfig>(ObserveType.TYPE_PICKUP_CODE.value)
            ObserveLog.info(TAG, "doProcess: urlMappingRules = ${urlMappingData?.urlMappingRules}")
            targetUrl = replaceTargetUrlIfNeed(urlMappingData, targetAppId, targetUrl)
            // Parse rules are read for this appId and then filtered again to entries whose appId
            // equals it. A missing config leaves pickupCodeRules null.
            val h5ParseConfigs = ObserveConfigManager.readObserveConfigByType<PickupCodeOderH5ParseConfig>("pickupCodeH5Query", targetAppId)
            val h5ParseConfigList =
                h5ParseConfigs?.pickupCodeH5Query?.filter { it.appId == targetAppId }
            ObserveLog.info(TAG, "doProcess: h5ParseConfig = $h5ParseConfigList")
            val pickupCodeLists = bundle.getStringArrayList("pickupCodeLists")
            // 创建任务信息
            val taskInfo = PickupCodeTaskInfo(targetAppId, targetUrl, targetLabel).apply {
                this.targetTaskId = targetTaskId
                this.taskKey = this@PickupCodePreProcessor.taskKey
                this.userId = userId
                this.targetComponent = targetComponent
                this.interval = timeoutMills
                this.messenger = messenger
                this.executionDuration = executionDuration
                this.isOrderDetailPage = isOrderDetailPage
                this.excludeActivity = this@PickupCodePreProcessor.config?.excludeActivity ?: mutableListOf()
                this.pickupCodeRules = h5ParseConfigList
                this.pickupCodeLists = pickupCodeLists
            }
            // Status 0 with a non-null taskInfo is the only success report in doProcess.
            PreProcessor.report(0, taskKey, 0, taskInfo, callback)
        }
    }

    /**
     * The type id is the number of PickupCodeTask instances now held in TaskRegistry, so it
     * changes as tasks are added or removed.
     */
    override fun getTypeId(): Int {
        return TaskRegistry.countTasksByClass(PickupCodeTask::class.java)
    }
}

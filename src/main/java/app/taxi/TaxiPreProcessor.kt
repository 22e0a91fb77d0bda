/*
 * Prepares a taxi observation task from a request Bundle. It first resolves the target task id and
 * the component from each other. It stops early when the component is missing, its package is not
 * whitelisted, or the ridehailing switch is off. It then moves the config work onto an IO
 * coroutine, where it refreshes the URL whitelist and the TaxiDataExtractor settings and matches
 * the page URL against the URL rules to pick interval, duration and WebView use. Finally it fills
 * a TTTaxiTaskInfo and reports it, which happens after doProcess has already returned.
 */
package app.taxi

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.Messenger
import app.launch.ObserveLog
import app.launch.TaskUtil
import app.launch.UmsSwitchQuery
import app.observe.config.TTTaxiObserveConfig
import app.observe.config.ObserveConfigManager
import app.observe.status.ObserveStatus
import app.observe.status.ObserveType
import app.task.ObserveTaskManager
import app.task.TaskRegistry
import com.oplus.ixvitor.impl.tttaxi.TTTaxiTaskInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import task.core.PreProcessor
import task.core.Task

/**
 * 出行大类（打车类）观察任务预处理器。
 *
 * 负责在任务正式启动前执行以下准备工作：
 * - 校验目标组件和白名单
 * - 读取观察配置并更新 URL 白名单与提取配置
 * - 获取目标页面URL并匹配对应的URL规则
 * - 构建并填充 TTTaxiTaskInfo 任务信息
 *
 * @property context 上下文
 * @param taskKey 任务唯一标识
 */
class TaxiPreProcessor(val context: Context, taskKey: String) : PreProcessor(taskKey) {

    companion object {
        private const val TAG = "TTTaxiPreProcessor"
        /**
         * Fallbacks in milliseconds: 60000 is one minute of interval, 1800000 is thirty minutes of
         * execution and 5000 is five seconds of refresh, each used only when the matching config
         * value is null.
         */
        private const val DEFAULT_TIME_INTERVAL = 60000L
        private const val DEFAULT_EXECUTION_DURATION = 1800000L
        private const val DEFAULT_REFRESH_TIME = 5000L
    }

    /**
     * Recomputed on every call from TaskRegistry.countTasksByClass for TaxiTask, so it follows the
     * registry's current state rather than being a fixed type constant; createTask logs it as the
     * current count.
     */
    override fun getTypeId(): Int = TaskRegistry.countTasksByClass(TaxiTask::class.java)

    override fun getStopPolicy(): ObserveStatus = ObserveStatus.STOP_PRE

    /**
     * Builds nothing new: it returns what TaskRegistry.findTaskByClass yields for TaxiTask, which
     * the nullable return type allows to be null.
     */
    override fun createTask(): Task<*>? {
        ObserveLog.debug(TAG, "CurrCount Task Count: ${getTypeId()}")
        return TaskRegistry.findTaskByClass(TaxiTask::class.java)
    }

    /**
     * The checks run synchronously on the caller's thread, and the method returns right after
     * launching the IO coroutine, so on the success path the callback fires only after doProcess
     * has returned.
     */
    override fun doProcess(data: Bundle, callback: ObserveTaskManager.TaskCallback) {
        var targetComponentName: ComponentName? = data.getParcelable("targetComponent", ComponentName::class.java)
        // -1 marks an absent targetTaskId and selects the component-based lookup below.
        var taskId = data.getInt("targetTaskId", -1)
        val appId: String? = data.getString("appid")
        val jobNumber: String? = data.getString("jobNo")

        // 根据 taskId 或 targetComponentName 反查对应的另一个字段
        if (taskId != -1) {
            // A given task id wins: if a task with that id is found, its top activity replaces the
            // passed component; if none is found, the passed component (possibly null) is kept.
            // For example, taskId 12 whose task has topActivity X/.Main yields component X/.Main
            // even if the Bundle named another one.
            val taskInfo = TaskUtil.findTask { it.taskId == taskId }
            if (taskInfo != null) {
                targetComponentName = taskInfo.topActivity
            }
        } else if (targetComponentName != null) {
            // Reached only with taskId -1: the task whose top activity equals the component
            // supplies the id, and with no match taskId stays -1 while processing continues.
            val taskInfo = TaskUtil.findTask { it.topActivity == targetComponentName }
            if (taskInfo != null) {
                taskId = taskInfo.taskId
            }
        }
        ObserveLog.info(
            TAG,
            "doProcess start " +
                "get taskId: " + taskId + ", " +
                "component: " + targetComponentName + " , " +
                "appId: " + appId + ", " +
                "jobNumber: " + jobNumber
        )

        // 校验组件和白名单、开关
        val component: ComponentName? = targetComponentName
        // The component is the only required input; a null here ends processing before any config
        // is read.
        if (component == null) {
            ObserveLog.error(TAG, "doProcess: targetComponent is null")
            // Each early exit reports with first argument 3, a distinct second code (5, 8 or 9)
            // and null task info, whereas success reports 0, 0 and the filled info.
            PreProcessor.report(
                3,
                taskKey,
                5,
                null,
                callback
            )
            return
        }

        // 不在白名单中
        if (!TTTaxiHelper.isWhitelisted(component.packageName)) {
            ObserveLog.error(TAG, "doProcess: package name is not in TaxiWhiteListPkg")
            PreProcessor.report(
                3,
                taskKey,
                8,
                null,
                callback
            )
            return
        }

        val packageName = component.packageName
        // The switch is checked per package, so a whitelisted app can still be refused when its
        // ridehailing switch is off.
        val bTTFluidCloudEnable: Boolean = UmsSwitchQuery.isSwitchEnabled(packageName, "ridehailing")
        if (!bTTFluidCloudEnable) {
            ObserveLog.error(TAG, "doProcess: tt Fluid Cloud is closed")
            PreProcessor.report(
                3,
                taskKey,
                9,
                null,
                callback
            )
            return
        }

        // 核心处理协程
        val scope = CoroutineScope(Dispatchers.IO)

        // Everything below runs on Dispatchers.IO in a scope created per call, using the Bundle,
        // component and callback captured from the caller.
        scope.launch {
            ObserveLog.debug(TAG, "process in io thread")
            val messenger: Messenger? = data.getParcelable("messenger", Messenger::class.java)

            // 读取观察配置
            val observeConfig: TTTaxiObserveConfig? = ObserveConfigManager
                .readObserveConfigByType(ObserveType.TYPE_TEAM_TALK_TAXI.value)

            // 在子线程中更新 URL 白名单
            val sortedTaxiWhiteListPkg: List<String> = observeConfig?.urlRules
                ?.map { rule -> rule.url }
                ?.filter { url -> !url.isBlank() }
                ?: emptyList()
            // Only non-blank rule URLs enter the whitelist; with no config or no rules the
            // whitelist is updated with an empty list.
            TTTaxiHelper.updateUrlWhitelist(sortedTaxiWhiteListPkg)

            // 在子线程中更新关键词映射
            TaxiDataExtractor.updateKeywordMappings(
                observeConfig?.keywordMappings
            )

            // 在子线程中更新正则配置
            TaxiDataExtractor.updateRegexConfig(
                observeConfig?.regex
            )

            // 在子线程中更新提取规则配置
            TaxiDataExtractor.updateExtractRules(
                observeConfig?.extractRules
            )

            // The refresh time comes from ttRefreshTime, not from the extractRules object passed
            // to the extractor above. If it is absent, it is 5000 ms.
            val refreshTime =
                observeConfig?.ttRefreshTime
                    ?: DEFAULT_REFRESH_TIME
            ObserveLog.debug(TAG, "refreshTime: $refreshTime")

            // get 打车类页面 url
            val url: String? = TTTaxiHelper.getUrl(context.getApplicationContext(), component)

            // 默认值
            val defaultInterval = config?.interval ?: DEFAULT_TIME_INTERVAL
            // interval and executionDuration start from config, or the defaults if config is
            // null. Only non-null fields of the matched rule override them.
            var interval = defaultInterval
            val defaultExecutionDuration = config?.executionDuration ?: DEFAULT_EXECUTION_DURATION
            var executionDuration: Long = defaultExecutionDuration

            // WebView use starts from extractRules.useWebView, defaulting to false, and a matched
            // rule's useWebview may override it below.
            var useWebViewEnabled = observeConfig?.extractRules?.useWebView ?: false

            // 按页面 URL 匹配规则，获取 间隔时间、时长、是否开启 webView 等字段
            val matchedRule =
                observeConfig?.urlRules?.firstOrNull { !url.isNullOrEmpty() && url.contains(it.url) }

            // 获取数据
            matchedRule?.intervalMillis?.let {
                // The first rule whose url text the page URL contains is used, and a null or empty
                // page URL matches nothing. For example, with config null, page .../order/detail
                // and a rule /order with intervalMillis null and executionDuration 600000 give
                // interval 60000 and executionDuration 600000.
                interval = it
            }

            matchedRule?.executionDuration?.let {
                executionDuration = it
            }
            matchedRule?.useWebview?.let {
                useWebViewEnabled = it
            }

            ObserveLog.info(
                TAG,
                "prepareStartObserve start real : " + url + ", " +
                    "interval : " + interval + ", " +
                    "executionDuration : " + executionDuration + ", " +
                    "useWebViewEnabled : " + useWebViewEnabled
            )
            // 出行大类任务首次启动延迟时间
            val firstStartDelayTime: Long = observeConfig?.extractRules?.preStartDelayMillis ?: 0

            // 1.4 构建 TaskInfo
            val taxiTaskInfo = TTTaxiTaskInfo(url)
            //观察任务属于的taskid
            taxiTaskInfo.targetTaskId = taskId
            // The info carries the resolved taskId (possibly -1) and component, plus the interval,
            // duration, WebView flag and refresh time chosen above.
            taxiTaskInfo.taskKey = taskKey
            taxiTaskInfo.appId = appId
            taxiTaskInfo.jobNum = jobNumber
            taxiTaskInfo.targetComponent = component
            taxiTaskInfo.interval = interval
            taxiTaskInfo.ttRefreshTime = refreshTime
            taxiTaskInfo.executionDuration = executionDuration
            // The messenger is read from the Bundle inside the coroutine and may be null.
            taxiTaskInfo.messenger = messenger
            // 设置首次启动延迟时间
            taxiTaskInfo.firstStartDelayTime = firstStartDelayTime
            // 设置 webView 开关
            taxiTaskInfo.useWebViewEnabled = useWebViewEnabled
            // 设置 Url 规则
            taxiTaskInfo.urlRules = observeConfig?.urlRules
            // 设置排除页面
            taxiTaskInfo.excludeActivity = config?.excludeActivity ?: mutableListOf<String>()

            // 成功回调
            PreProcessor.report(
                0,
                taskKey,
                0,
                taxiTaskInfo,
                callback
            )
        }
    }
}

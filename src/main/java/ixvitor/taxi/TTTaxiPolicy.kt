/*
 * Implements a TaskHandler for taxi orders shown in a teamtalk app. parseSchema turns screen text
 * into a TTTaxiSchema. The navigation handlers reopen the order's in-app web page through
 * openTaxiAndWaitRefresh, which wraps buildTtWebIntent's intent in a deep-link jump and, on
 * success, suspends for the task's refresh time. A successful background reopen sets
 * task.isAppChangeHandled. onObserveEnd then calls closeTaxiIfNeeded, which asks the app's
 * ContentProvider to run closeTaxi and clears that flag once the provider reports success.
 */
package ixvitor.taxi

import android.app.OplusActivityTaskManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.zentelio.ZenteLioWindowWrapper
import app.launch.ObserveLog
import app.launch.ObserveUtils
import app.launch.TaskUtil
import app.launch.WindowStates
import app.task.TaskAuthorityManager
import app.taxi.TTTaxiHelper
import app.taxi.TaxiDataExtractor
import app.taxi.TaxiTask
import com.oplus.ixvitor.impl.tttaxi.TTTaxiSchema
import com.oplus.ixvitor.impl.tttaxi.TTTaxiTaskInfo
import com.oplus.wrapper.view.WindowManagerGlobal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One instance keeps a single state for every task it parses, so an in-trip state set while
 * parsing one order carries into later orders parsed by the same instance.
 */
class TTTaxiPolicy : TaskHandler() {

    /**
     * Starts at "司机正在赶来" and is switched to "行程中" by parseSchema; nothing shown switches it back,
     * so later fully detailed texts keep reporting "行程中".
     */
    private var state: String = "司机正在赶来"

    companion object {
        private const val TAG = "TTTaxiPolicy"
        private const val DP_DELAY = 2000L
    }

    override fun parseSchema(content: String): TTTaxiSchema {
        val contentCard = TaxiDataExtractor.findTargetSubstring(content)
        // Spaces are stripped before extraction and keyword checks so text broken by spaces still
        // matches, while contentCard is taken from the unstripped content.
        val contentNoBlank = content.replace(" ", "")
        ObserveLog.debug(TAG, "taxiContents: $contentNoBlank")

        val split = TaxiDataExtractor.extractTimeAndDistance(contentNoBlank)
        // Requires extractTimeAndDistance to return at least two entries; fewer throws here.
        val time = split[0]
        val distance = split[1]
        // A missing plate code becomes an empty string, which on its own keeps hasAllDetail false.
        val plateNum = TTTaxiHelper.extractCode(contentNoBlank) ?: ""

        ObserveLog.debug(TAG, "extract parsed, title=$contentCard, time=$time, distance=$distance, plate=$plateNum")

        val hasAllDetail = time.isNotEmpty() && distance.isNotEmpty() && plateNum.isNotEmpty()
        val parsedData: TTTaxiSchema

        // For example, contentCard "订单已完成" yields TTTaxiSchema("订单已完成", "", "", "") even when
        // time, distance and plate were all found.
        if (contentCard == "订单已取消" || contentCard == "订单已完成") {
            // 终态优先级最高
            ObserveLog.debug(TAG, "order canceled or finish, state=$contentCard")
            parsedData = TTTaxiSchema(contentCard, "", "", "")
        } else if (hasAllDetail) {
            // The state changes only when the in-trip keyword is present and the en-route keyword
            // is absent; text containing both leaves state as it was.
            if (TaxiDataExtractor.containsKeyword("行程中", contentNoBlank) && !TaxiDataExtractor.containsKeyword("司机正在赶来", contentNoBlank)){
                state = "行程中"
            }
            ObserveLog.debug(TAG, "extract success, state=$state")
            parsedData = TTTaxiSchema(state, time, distance, plateNum)
        } else {
            ObserveLog.debug(TAG, "extract no time/distance/plate, use title schema, title=$contentCard")
            // Incomplete detail falls back to the card title with all other fields empty.
            parsedData = TTTaxiSchema(contentCard, "", "", "")
        }
        return parsedData
    }

    override suspend fun handleNaviAppBeKilled(context: Context, task: TaxiTask): Boolean {
        ObserveLog.debug(TAG, "handleNaviAppBeKilled start, targetPkg=${task.packageName}")
        // Passes null for the third argument and waits DP_DELAY (2000 ms); unlike the
        // background-alive path, success here does not set isAppChangeHandled.
        val dpActionSuccess = ObserveUtils.dpJump(context, task.packageName, null, task.minVersion, DP_DELAY)
        if (!dpActionSuccess) {
            ObserveLog.info(TAG, "jump failed, skip open taxi")
            return false
        }
        ObserveLog.info(TAG, "jump success, start to open taxi")
        return openTaxiAndWaitRefresh(context, task)
    }

    // 后台存活
    override suspend fun handleNaviAppInBackgroundAlive(context: Context, task: TaxiTask): Boolean {
        ObserveLog.debug(TAG, "handleNaviAppInBackgroundAlive start, targetPkg=${task.packageName}")
        val success = openTaxiAndWaitRefresh(context, task)
        if (success) {
            // Marks the task so that closeTaxiIfNeeded sends closeTaxi when observation ends; on
            // failure the flag keeps its earlier value.
            task.isAppChangeHandled = true
            ObserveLog.info(TAG, "handleNaviAppInBackgroundAlive success, set isNeedCloseTaxi=true")
        } else {
            ObserveLog.info(TAG, "handleNaviAppInBackgroundAlive failed, keep isNeedCloseTaxi=${task.isAppChangeHandled}")
        }
        return success
    }

    override fun onObserveEnd(context: Context, task: TaxiTask): Boolean {
        if (task.taskInfo.useWebView) {
            // Fire-and-forget on the IO dispatcher: closeTaxiIfNeeded below runs at once and does
            // not wait for this block.
            CoroutineScope(Dispatchers.IO).launch {
                val state = WindowStates.resolve(task.packageName, task.minVersion, false)
                val back = WindowStates.State.BACKGROUND_VISIBLE
                // Only a task resolved as visible in the background is moved back and has its
                // ZenteLio parameters cleared; trimMemory runs in every web-view case.
                if (state == back) {
                    val currentPkgTaskId = TaskUtil.getTaskIdByPackage(task.packageName)
                    ObserveLog.debug(TAG, "observeEnd: currentPkgTaskId = $currentPkgTaskId moveToBack from out")
                    OplusActivityTaskManager.getInstance().moveTaskToBack(currentPkgTaskId, false)
                    ZenteLioWindowWrapper.clearZenteLioParam(currentPkgTaskId)
                }
                ObserveLog.debug(TAG, "observeEnd: trimMemory")
                WindowManagerGlobal.getInstance().trimMemory(20)
            }
        }
        return closeTaxiIfNeeded(context, task)
    }

    /**
     * Name: buildTtWebIntent
     * Description: 构造打开 teamtalk 内置 webview 的 URI intent
     */
    fun buildTtWebIntent(task: TaxiTask): Intent {
        val orderId = task.taskKey
        val jobNum = task.taskInfo.jobNum
        // Only the two listed packages get a scheme; any other package gets an empty Intent with
        // no action, data or package.
        val scheme: String? = when (task.packageName) {
            "com.teamtalk.ims" -> "teamtalkuat_web"
            "com.teamtalk.im" -> "teamtalk_web"
            else -> null
        }
        return if (scheme != null) {
            val uri = "$scheme://lightapp?appid=${task.taskInfo.appId}&businessType=bangkan&orderId=$orderId&urlparam=orderId=$orderId&account=$jobNum"
            ObserveLog.debug(TAG, "buildTtWebIntent scheme =$uri")
            Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
                setPackage(task.packageName)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        }
        else {
            ObserveLog.error(TAG, "buildTtWebIntent unsupported pkg=${task.packageName}, appId=${task.taskInfo.appId}, orderId=$orderId, jobNum=$jobNum")
            Intent()
        }
    }

    /**
     * Name: closeTaxiIfNeeded
     * Description: 当 isNeedCloseTaxi=true 时调用 close provider 关闭乘车码
     */
    fun closeTaxiIfNeeded(context: Context, task: TaxiTask): Boolean {
        // Returns true when nothing is pending. A provider failure or exception leaves the flag
        // set, so the next call retries. The foreground skip in callTaxiProvider clears the flag
        // even though false is returned.
        return if (task.isAppChangeHandled) {
            ObserveLog.info(TAG, "close TTTaxi")
            val closed = callTaxiProvider(context, task, "closeTaxi")
            if (closed) {
                task.isAppChangeHandled = false
                ObserveLog.info(TAG, "close TTTaxi success, reset isNeedCloseTaxi=false")
            }
            closed
        } else {
            true
        }
    }

    /**
     * Name: callTaxiProvider
     * Description: 向目标应用发送 ContentProvider 调用，method 为要调用的方法名
     */
    fun callTaxiProvider(context: Context, task: TaxiTask, method: String): Boolean {
        // 目标 App 在前台则跳过 provider 调用
        if (TaskUtil.isAppForegroundInScreen(task.packageName, 0)) {
            task.isAppChangeHandled = false
            ObserveLog.debug(TAG, "targetApp InFront skip $method Taxi")
            return false
        }
        // Falls back to com.teamtalk.im.bangkan.provider when no authority is registered for the
        // task key, whichever package the task belongs to.
        val authority = TaskAuthorityManager.getAuthority(task.taskKey)
        ObserveLog.debug(TAG, "authority: $authority")
        val uri = Uri.parse("content://${authority ?: "com.teamtalk.im.bangkan.provider"}")
        val extra = Bundle().apply {
            putString("taskKey", task.taskKey)
            putString("appid", task.taskInfo.appId)
        }
        return try {
            // A null result Bundle or a missing success key both count as failure, and any
            // exception from the call is logged and turned into false.
            val result = context?.contentResolver?.call(uri, method, null, extra)
            val success = result?.getBoolean("success", false) ?: false
            ObserveLog.debug(TAG, "doTaxi call success, method=$method, appId=${task.taskInfo.appId}, success=$success, uri = $uri")
            success
        } catch (e: Exception) {
            ObserveLog.errorWithThrowable(TAG, "doTaxi provider error, method=$method, uri=$uri", e)
            false
        }
    }

    /**
     * Opens the order page through a deep-link jump and, only when the jump succeeds, suspends for
     * ttRefreshTime milliseconds before returning the jump result to the caller.
     */
    suspend fun openTaxiAndWaitRefresh(context: Context, task: TaxiTask): Boolean {
        ObserveLog.debug(TAG, "openTaxiAndWaitRefresh start, taskKey=${task.taskKey}, refreshTime=${task.taskInfo.ttRefreshTime}")
        val intent = buildTtWebIntent(task)
        val openDelay = 1000L

        val extraData = Bundle().apply {
            // The built intent travels inside the extras under this key; for an unsupported
            // package this is the empty Intent.
            putParcelable("ixviTorStartIntent", intent)
        }
        // 第三个参数使用默认值
        val isSuccess = ObserveUtils.dpJump(
            context,
            task.packageName,
            minVersion = task.minVersion,
            delayTime = openDelay,
            extras = extraData
        )
        if (isSuccess) {
            ObserveLog.info(TAG, "open success, wait to refresh")
            // Requires taskInfo to be a TTTaxiTaskInfo; any other type makes this cast throw
            // ClassCastException.
            delay((task.taskInfo as TTTaxiTaskInfo).ttRefreshTime)
        } else {
            ObserveLog.info(TAG, "openTaxi failed, no need to wait refresh")
        }
        return isSuccess
    }

}

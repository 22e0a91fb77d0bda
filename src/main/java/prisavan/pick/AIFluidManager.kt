/*
 * Gathers task and window details for the current app page, packs them with a drink pickup order
 * into a Bundle, and hands it to a system content provider through ContentResolver.call. Tasks and
 * windows are found by matching class names against activityName. setAIFluidData and
 * notifyFluidStatus call the same provider under different method names. Both return true only on
 * a non-null result Bundle, and both turn any Throwable into false.
 */
package prisavan.pick

import android.app.ActivityManager
import android.app.OplusActivityManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.OplusWindowManager

import com.coloros.commons.LogUtil
import com.coloros.commons.ixvitor.task.ObserveCommonConfigManager
import com.oplus.app.OplusWindowInfo
import com.oplus.gleanerservice.prisavan.framework.ability.extract.PageData
import com.oplus.gleanerservice.prisavan.framework.schema.CaterOrderInfo

import prisavan.cater.drinkTemperatureOf
import prisavan.cater.drinkTypeOf
import prisavan.cater.orderStatusOf

object AIFluidManager {

    /**
     * Created on first access and reused by every visible-window lookup.
     */
    val windowManager by lazy { OplusWindowManager() }

    /**
     * Looks at up to 100 running tasks and returns the first whose top activity class equals
     * activityName, or null if none matches or the list is null. A null activityName matches a
     * task whose top activity is null.
     */
    fun findTaskByActivity(activityName: String?): ActivityManager.RunningTaskInfo? {
        val activityManager = OplusActivityManager()
        val taskInfoList = activityManager.getRunningTasks(100)
        LogUtil.logDebug("AIFluidManger", "getCurrentTask: " + taskInfoList?.size + " ")
        return taskInfoList?.find {
            it.topActivity?.className == activityName
        }
    }

    /**
     * Only the first three running tasks are checked, so a matching task further down yields an
     * empty label, as does a task without a description or label.
     */
    fun getTaskLabel(activityName: String): String {
        val activityManager = OplusActivityManager()
        val taskInfoList = activityManager.getRunningTasks(3)
        val label = taskInfoList?.find {
            it.topActivity?.className == activityName
        }?.taskDescription?.label ?: ""
        LogUtil.logDebug("AIFluidManger", "getTaskLabel: taskSize = ${taskInfoList?.size}, label = $label")
        return label
    }

    /**
     * Returns the first visible window whose component class name equals activityName, skipping
     * null entries; null if none match or the list is null.
     */
    fun findVisibleWindowByActivity(activityName: String?): OplusWindowInfo? {
        val visibleWindowInfoList = windowManager.getVisibleWindowInfo(0)
        visibleWindowInfoList?.forEach {
            if (it?.componentName?.className == activityName) {
                return it
            }
        }
        return null
    }

    /**
     * A missing window or task does not fail the call; the bundle just falls back to userId 0 and
     * taskId -1.
     */
    suspend fun setAIFluidData(context: Context, caterOrderInfo: CaterOrderInfo, pageData: PageData, memoryId: String?): Boolean {
        try {
            val visibleWindowInfo = findVisibleWindowByActivity(pageData.activityName)
            val taskInfo = findTaskByActivity(pageData.activityName)
            val userId = visibleWindowInfo?.extension?.getInt("userId", 0) ?: 0
            val bundle = Bundle().apply {
                putString("packageName", pageData.packageName) //packageName
                putString("activityName", pageData.activityName) // activity名
                putString("label", pageData.pageLabel) // activity title
                putString("path", pageData.pagePath) // activity title path
                // Blacklisted pages always send -1; otherwise the matched task's id is sent, or -1
                // when no task matched, because the elvis binds only inside the else branch.
                putString("taskId", (if (pageData.isAIFluidBackList) -1 else taskInfo?.taskId ?: -1).toString()) // taskId
                putString("userId", userId.toString()) //userId
                putString("memoryId", memoryId)
                putString("processType", "cloud")
                putString("drinkType", drinkTypeOf(caterOrderInfo.drinkType).status) // 饮品类型
                putStringArrayList("orderCodeList", arrayListOf(caterOrderInfo.pickupCode))
                putString("orderStatus", orderStatusOf(caterOrderInfo.orderStatus).status) // 订单状态
                putString("orderTime", caterOrderInfo.orderTime)
                putString("merchantName", caterOrderInfo.merchantName)
                putString("drinkTemperature", drinkTemperatureOf(caterOrderInfo.drinkHot).status) // 饮品温度
                putStringArrayList("productName", arrayListOf(caterOrderInfo.productName))
                putStringArrayList("ingredientList", arrayListOf())
                putString("brand", caterOrderInfo.brand) // 品牌
                // Empty string when the wait time cannot be turned into HH:mm.
                putString("waitTime", WaitTimeParser.getStandardTime(caterOrderInfo)) // 取餐时间
                putBoolean("blackListApp", pageData.isAIFluidBackList)
                putString("appletId", pageData.appletId)
                putString("targetWxAppId", pageData.targetWxAppId)
                putString("appletParams", pageData.appletParams)
                // targetWxAppId takes priority: appletId is checked only when targetWxAppId is
                // null or empty, and with neither present the observer flag is false.
                val isInWhiteList = if (!pageData.targetWxAppId.isNullOrEmpty()) {
                    ObserveCommonConfigManager.isInWechatAppWhiteList(pageData.targetWxAppId)
                } else if (!pageData.appletId.isNullOrEmpty()) {
                    ObserveCommonConfigManager.isInWechatAppWhiteList(originId = pageData.appletId)
                } else {
                    false
                }
                putBoolean("startObserver", isInWhiteList)
            }
            LogUtil.logDebug("AIFluidManger", "setAIFluidData bundle: $bundle")
            val result = context.contentResolver.call(
                Uri.parse("content://com.oplus.exsystemservice.extract.ActionAIFluidCloudProvider"),
                "setAIFluidData", null, bundle
            )
            if (result != null) {
                LogUtil.logDebug("AIFluidManger", "Result of calling setAIFluidData: $result")
                return true
            }
        } catch (e: Throwable) {
            LogUtil.logErrorDetail("AIFluidManger", "Fail of calling setAIFluidData message: ${e.message}")
        }
        return false
    }

    /**
     * Sends the waitForFlashNote flag with the package name and task id; taskId is -1 when no
     * running task has activityName on top.
     */
    fun notifyFluidStatus(context: Context, waitForFlashNote: Boolean, activityName: String, packageName: String): Boolean {
        try {
            val taskInfo = findTaskByActivity(activityName)
            val bundle = Bundle().apply {
                putString("packageName", packageName)
                putString("taskId", (taskInfo?.taskId ?: -1).toString()) // taskId
                putBoolean("waitForFlashNote", waitForFlashNote)
            }
            LogUtil.logDebug("AIFluidManger", "setFluidStatus bundle: $bundle")
            val result = context.contentResolver.call(
                Uri.parse("content://com.oplus.exsystemservice.extract.ActionAIFluidCloudProvider"),
                "notifyBreenoMemoryStatus", null, bundle
            )
            if (result != null) {
                LogUtil.logDebug("AIFluidManger", "Result of calling setFluidStatus: $result")
                return true
            }
        } catch (e: Throwable) {
            LogUtil.logErrorDetail("AIFluidManger", "Fail of calling setFluidStatus message: ${e.message}")
        }
        return false
    }

}

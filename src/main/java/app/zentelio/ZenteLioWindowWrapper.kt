/*
 * Public entry point that packs its arguments into a Bundle under the keys
 * ZenteLioWindowManager.startZenteLioWindow reads. It runs that launch, then logs the status as
 * text from LaunchResultMessages before returning it unchanged. clearZenteLioParam passes on only
 * positive task ids.
 */
package app.zentelio

import android.content.Context
import android.os.Bundle
import app.launch.ObserveLog

/**
 * 类名： ZenteLioWindowWrapper
 *
 *     对外提供微悬启动微悬窗的实现
 **/
object ZenteLioWindowWrapper {
    private const val TAG = "ZenteLioWindowWrapper"

    /**
     * 移除窗口微悬浮标志
     */
    fun clearZenteLioParam(taskId: Int) {
        ObserveLog.debug(TAG, "clearZenteLioParam taskId = $taskId")
        // Zero and negative ids, including the -1 "not found" value, are dropped without a call.
        if (taskId > 0) {
            ZenteLioWindowManager.clearZenteLioParams(taskId)
        }
    }

    /**
     * 对外提供的拉起微悬接口，内部会根据参数从recents启动或拉起应用
     *
     * @param context 上下文context
     * @param taskId 目标taskId，类型为int，默认为-1，如果大于0则从recents列表启动
     * @param packageName 拉起的包名，如果taskId存在优先级较低
     * @param uri 拉起的跳转链接，优先级高于包名
     * @param scene 微悬启动场景
     * @param frameRate 微悬帧率，为0时不设置
     * @param userId 应用所属用户id
     * @param extra 附加启动参数
     */
    fun startZenteLioWindow(
        context: Context,
        taskId: Int = -1,
        packageName: String? = null,
        uri: String? = null,
        scene: String? = null,
        frameRate: Int = 1,
        userId: Int? = null,
        extra: Bundle? = null,
    ): Int {
        ObserveLog.info(
            TAG,
            "startZenteLioWindow taskId = $taskId, packageName = $packageName, scene = $scene," +
                " frameRate = $frameRate," +
                "uri = $uri ,extra = $extra"
        )
        val bundle =
            Bundle().apply {
                // The default -1 is stored as well, so the manager reads a non-positive id and
                // skips the recents path.
                putInt("targetTaskId", taskId)
                packageName?.let { putString("packageName", packageName) }
                uri?.let { putString("uri", uri) }
                scene?.let { putString("scene", scene) }
                // A frameRate of 0 is left out, yet buildOptions still writes limitFrameRate as 0,
                // because a non-null bundle is always read.
                frameRate.takeIf { it != 0 }?.let { putInt("limitFrameRate", frameRate) }
                userId?.let { putInt("ixviTorUserId", userId) }
                // putAll runs last, so extra entries override keys set above; for example, an
                // extra "targetTaskId" of 5 replaces the taskId argument.
                extra?.let { putAll(extra) }
            }
        val status = ZenteLioWindowManager.startZenteLioWindow(context, bundle)
        ObserveLog.info(
            TAG,
            "startZenteLioWindow status is ${LaunchResultMessages.getResultMessage(status)}"
        )
        return status
    }
}

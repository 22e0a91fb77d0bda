package datacollect

import app.prisavan.tracking.LargeScreenNoteResult
import collect.CollectStartInfo

/**
 * 扩展接口，用于监听采集事件
 */
interface CollectListener {
    /**
     * 当采集启动时触发
     */
    fun onCollectStart()

    /**
     * 当采集成功时触发
     */
    fun onCollectSuccess(dataId: String, capsuleTitle: String?, subject: String?, summary: String?, update: Boolean, filePath: String?)

    /**
     * 当采集页面启动时触发
     * @param startInfo 采集启动信息
     */
    fun onActivityStart(startInfo: CollectStartInfo, activityName: String, largeScreenNoteResult: LargeScreenNoteResult)

    /**
     * 当采集错误时触发
     */
    fun onError(code: Int, message: String, update: Boolean)

    /**
     * 当采集完成时触发
     */
    fun onCollectFinished()

    /**
     * 开始时触发
     */
    fun onStart()
}

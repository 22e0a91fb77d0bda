/*
 * Maps observation message codes 1 through 15 to fixed Chinese display strings through a single
 * when expression.
 */
package app.observe.status

/**
 * 帮看消息代码到可读文案的映射。
 *
 * 未列出的代码返回空字符串。
 */
object ObserveMessageText {

    /**
     * Zero and negative codes, which StopReasonText uses, fall to the else branch.
     */
    fun describe(code: Int): String = when (code) {
        1 -> "订单已完成"
        2 -> "帮看时间到达30分钟"
        3 -> "取餐码检测异常"
        4 -> "有任务在执行"
        5 -> "缺少必要参数"
        6 -> "未知任务类型参数"
        7 -> "未知帮看任务类型"
        8 -> "当前界面不支持帮看"
        9 -> "任务启动失败"
        10 -> "取餐码帮看功能不支持"
        11 -> "任务主动停止"
        12 -> "appId 或者 targetUrl 为空"
        13 -> "航班已起飞"
        14 -> "targetTaskId 不正确"
        15 -> "任务被强制停止"
        else -> ""
    }
}

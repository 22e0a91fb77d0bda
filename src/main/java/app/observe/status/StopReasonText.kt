/*
 * Maps task end codes, the negative integers from -1 to -14, to fixed Chinese display strings with
 * a single when expression. Zero and positive codes reach else.
 */
package app.observe.status

/**
 * 任务结束代码对应的可读文案。
 *
 * 未列出的代码返回空字符串。
 */
object StopReasonText {

    fun describe(code: Int): String = when (code) {
        -1 -> "窗口停止运行"
        -2 -> "应用被隐藏或加锁"
        -3 -> "游戏场景"
        -4 -> "任务被暂停"
        -5 -> "锁屏状态"
        -6 -> "线上配置本次不帮看的页面"
        -7 -> "超级省电模式"
        -8 -> "儿童模式"
        -9 -> "打开窗口失败"
        -10 -> "采集内容失败"
        -11 -> "提取内容失败"
        -12 -> "派发数据失败"
        -13 -> "视频通话场景"
        -14 -> "网络未连接"
        else -> ""
    }
}

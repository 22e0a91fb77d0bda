package app.observe.status

import com.oplus.ixvitor.task.TaskInfo

/** 帮看启动返回内容的结构化结果。 */
data class ObserveStartStatus(
    val status: Int,
    val taskKey: String,
    val errorCode: Int,
    val taskInfo: TaskInfo?,
)

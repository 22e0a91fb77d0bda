package app.prisavan.tracking

import com.oplus.app.OplusWindowInfo

/**
 * 大屏幕场景处理结果
 */
data class LargeScreenNoteResult(
    val type: ScreenMode,
    val windowInfo: OplusWindowInfo? = null
)

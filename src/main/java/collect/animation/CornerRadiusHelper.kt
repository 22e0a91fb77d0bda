/*
 * Reads a window's corner radius from the OplusWindowInfo extension.
 */
package collect.animation

import com.oplus.app.OplusWindowInfo

object CornerRadiusHelper {

    /**
     * 获取窗口的圆角半径
     * @param windowInfo 当前窗口的 OplusWindowInfo
     * @return 圆角半径，如果无法获取则返回 null
     */
    @JvmStatic
    fun getCornerRadius(windowInfo: OplusWindowInfo?): Float? {
        // The default -1 marks a missing key, and the first non-negative value wins. For example,
        // split -1 and zoom 24 gives 24, while a null window, a null extension or both keys
        // missing gives null.
        val extension = windowInfo?.extension ?: return null

        // 分屏模式优先级更高
        val splitCornerRadius = extension.getFloat("splitCornerRadius", -1f)
        if (splitCornerRadius >= 0) {
            return splitCornerRadius
        }

        val zoomCornerRadius = extension.getFloat("zoomCornerRadius", -1f)
        if (zoomCornerRadius >= 0) {
            return zoomCornerRadius
        }

        return null
    }
}

/*
 * Chooses which windows of each AssistStructure in the input list become matching roots. Each
 * chosen window's root view node is converted by buildNodeTree into a ViewNodeWrapper, and the
 * results are collected in input order. A non-empty windowName takes precedence: every window
 * whose title contains it is taken, so one structure may contribute several roots or none.
 * Otherwise a windowIndex within range picks a single window per structure, and a null or
 * out-of-range index contributes nothing.
 */
package extractrule

import android.app.assist.AssistStructure
import app.rule.buildNodeTree
import com.coloros.commons.LogUtil
import com.google.gson.annotations.SerializedName
import app.prisavan.rule.ViewNodeWrapper

/**
 * 页面区块
 * 负责在遍历开始之前，确定首个WindowNode下标，或者依据windowName确定符合要求的windowNodes
 */
class WindowRuleNode constructor(
    @SerializedName("windowName")
    private val windowName: String? = null,
    @SerializedName("windowIndex")
    private val windowIndex: Int? = null
) {
    fun matchWindows(targetList: List<AssistStructure>): List<ViewNodeWrapper> {
        val list = mutableListOf<ViewNodeWrapper>()
        for (assistStructure in targetList) {

            if (!windowName.isNullOrEmpty()) {

                LogUtil.logDebug(TAG, "match windowName,count:" + assistStructure.windowNodeCount)

                val count = assistStructure.windowNodeCount
                for (i in 0 until count) {
                    val windowNode = assistStructure.getWindowNodeAt(i)

                    LogUtil.logDebug(TAG, "match index：$i , windowNode：${windowNode.title}")

                    // This is a case-sensitive substring test: windowName "Main" selects titles
                    // "MainActivity" and "Main" but not "main".
                    if (!windowNode.title.contains(windowName)) {
                        continue
                    }
                    val node = windowNode.rootViewNode
                    val wrapper = node.buildNodeTree()
                    list.add(wrapper)
                }
            } else if (windowIndex != null && windowIndex in 0 until assistStructure.windowNodeCount) {
                LogUtil.logDebug(TAG, "match windowIndex")
                // 如果windownindex不为空，根据windowindex筛选WindowNodes
                val node = assistStructure.getWindowNodeAt(windowIndex).rootViewNode
                val wrapper = node.buildNodeTree()
                list.add(wrapper)
            }
        }
        return list
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is WindowRuleNode) {
            return false
        }
        if (this.windowName != other.windowName) {
            return false
        }
        if (this.windowIndex != other.windowIndex) {
            return false
        }
        return true
    }

    /**
     * A null name or index hashes to 0, so windowIndex 2 with no name hashes to 2.
     */
    override fun hashCode(): Int {
        return windowName.hashCode() * 31 + windowIndex.hashCode()
    }

    override fun toString(): String {
        return "WindowRuleNode(windowName=$windowName, windowIndex=$windowIndex)"
    }

    companion object {
        private const val TAG = "WindowRuleNode"
    }
}

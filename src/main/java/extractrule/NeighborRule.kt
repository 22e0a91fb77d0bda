/*
 * Matches a sibling of the given node, meaning a child of its parent, which can be the node
 * itself. It tries, in order, a fixed position under the parent, an offset from the node's own
 * position, resource id entry, class name, extra class name and full-text regex; the first
 * non-null result wins, and unset criteria fall through. Apart from the offset strategy, each of
 * these returns null when the parent is missing or has fewer than two children. A found node is
 * recorded under dataField in content.matched when the field is set and passes checkDataField. It
 * is returned either way, so nested rules run from it.
 */
package extractrule

import app.rule.getExtraClassName
import com.coloros.commons.LogUtil
import com.google.gson.annotations.SerializedName
import app.prisavan.rule.MatchContent
import app.prisavan.rule.ViewNodeWrapper
import java.util.regex.Pattern

/**
 * neighbor匹配[ViewNodeWrapper]树节点的邻居区块
 */
internal class NeighborRule(
    /**
     * 父节点的第XX个子节点
     */
    @SerializedName("childIndex")
    private val childIndex: Int? = null,
    /**
     * 当前节点相对于上一个匹配节点的位移，负数为向上平移，正数为向下平移
     */
    @SerializedName("refOffset")
    private val refOffset: Int? = null

) : ViewRuleNode() {
    /**
     * 按照childIndex，className, extraClassName, 正则匹配等方式
     * 逐项匹配自身
     */
    override fun matchSelf(content: MatchContent, target: ViewNodeWrapper): ViewNodeWrapper? {
        // childIndex outranks refOffset: when both are set and the index fits within the parent's
        // children, the offset is never consulted.
        val node = matchByChildIndex(target)
            ?: matchByRefOffset(target)
            ?: matchByResourceId(target)
            ?: matchByClassName(target)
            ?: matchByExtraClassName(target)
            ?: matchByRegex(target)

        if (node == null) {
            LogUtil.logWarn(TAG, "match failed")
            return node
        }
        // Failing the illegal-field check leaves content.matched untouched, but the node is still
        // returned for the nested rules.
        if (dataField.isNullOrEmpty() || !checkDataField(content, node)) {
            LogUtil.logDebug(TAG, "<$dataField> is illegal")
            return node
        }
        LogUtil.logDebug(TAG, "<$dataField> matched")
        content.matched[dataField!!] = mutableListOf(node)
        return node
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is NeighborRule) {
            return false
        }
        if (this.childIndex != other.childIndex) {
            return false
        }
        if (this.refOffset != other.refOffset) {
            return false
        }
        return true
    }

    /**
     * Kotlin's hashCode on a nullable value gives 0 for null, so childIndex null with refOffset 2
     * hashes to 2, and childIndex 1 with refOffset -1 hashes to 1*31-1 = 30.
     */
    override fun hashCode(): Int {
        return childIndex.hashCode() * 31 + refOffset.hashCode()
    }

    /**
     * 匹配兄弟节点（父节点的第childIndex个子节点）
     */
    fun matchByChildIndex(target: ViewNodeWrapper): ViewNodeWrapper? {
        if (childIndex == null || childIndex < 0) {
            return null
        }
        val parent = target.parent
        // A single child has no sibling to pick, so index 0 under a one-child parent returns null
        // here even though it would name the target itself.
        if (parent == null || parent.children.size < 2) {
            LogUtil.logWarn(TAG, "no parent or only a child")
            return null
        }
        return if (childIndex < parent.children.size) {
            LogUtil.logDebug(TAG, "matched by childIndex")
            parent.children[childIndex]
        } else null
    }

    /**
     * 在父节点的孩子节点中按照className查找
     */
    fun matchByClassName(target: ViewNodeWrapper): ViewNodeWrapper? {
        className2 ?: return null
        className2.takeIf { it.isNotEmpty() }?.let {
            val parent = target.parent
            // The parent check runs only once className2 is known to be set and non-empty, so an
            // unset criterion falls through without logging the parent warning.
            if (parent == null || parent.children.size < 2) {
                LogUtil.logWarn(TAG, "no parent or only a child")
                return null
            }
            for (child in parent.children) {
                if (child.proxy.className == className2) {
                    LogUtil.logDebug(TAG, "matched by className")
                    return child
                }
            }
        }
        return null
    }

    /**
     * 在父节点的孩子节点中按照extraClassName查找
     */
    fun matchByExtraClassName(target: ViewNodeWrapper): ViewNodeWrapper? {
        extraClassName ?: return null
        extraClassName.takeIf { it.isNotEmpty() }?.let {
            val parent = target.parent
            if (parent == null || parent.children.size < 2) {
                LogUtil.logWarn(TAG, "no parent or only a child")
                return null
            }
            for (child in parent.children) {
                if (child.proxy.getExtraClassName() == extraClassName) {
                    LogUtil.logDebug(TAG, "matched by extraClassName")
                    return child
                }
            }
        }
        return null
    }

    /**
     * 在父节点的孩子节点中按照父节点的提供的匹配对象的下标索引匹配
     */
    fun matchByRefOffset(target: ViewNodeWrapper): ViewNodeWrapper? {
        // Unlike the other strategies, the offset lookup does not need two or more siblings; with
        // a single child and refOffset 0 it returns the target itself.
        if (refOffset == null) {
            return null
        }

        val parent = target.parent

        // idx can be null only when parent is null, because indexOf itself returns a plain Int.
        val idx: Int? = parent?.children?.indexOf(target)

        if (parent == null || idx == null) {
            LogUtil.logWarn(TAG, "no parent or index is null")
            return null
        }

        // Worked example: a target at position 2 with refOffset -1 gives index 1, the sibling just
        // before it; refOffset +1 with three children gives 3, which the range check below
        // rejects.
        val indexValue = idx + refOffset

        if (indexValue < 0 || indexValue >= parent.children.size) {
            LogUtil.logWarn(TAG, "Index out of range: $indexValue")
            return null
        }

        LogUtil.logDebug(TAG, "matched by refOffset")

        return parent.children[indexValue]
    }

    /**
     * 在父节点的所有孩子节点中按照regularPattern查找
     */
    fun matchByRegex(target: ViewNodeWrapper): ViewNodeWrapper? {
        regularPattern ?: return null
        regularPattern.takeIf { it.isNotEmpty() }?.let {
            val parent = target.parent
            if (parent == null || parent.children.size < 2) {
                LogUtil.logWarn(TAG, "no parent or only a child")
                return null
            }
            // Compiled on each call; matches() needs the whole text to match, and children with
            // null or empty text are skipped.
            val matcher = Pattern.compile(regularPattern)
            for (child in parent.children) {
                val text = child.proxy.text ?: continue
                if (text.isNotEmpty() && matcher.matcher(text).matches()) {
                    LogUtil.logDebug(TAG, "matched by reg")
                    return child
                }
            }
        }
        return null
    }

    /**
     * 在父节点的孩子节点中按照resourceId查找
     */
    fun matchByResourceId(target: ViewNodeWrapper): ViewNodeWrapper? {
        resourceId ?: return null
        resourceId.takeIf { it.isNotEmpty() }?.let {
            val parent = target.parent
            if (parent == null || parent.children.size < 2) {
                LogUtil.logWarn(TAG, "no parent or only a child")
                return null
            }
            for (child in parent.children) {
                if (child.proxy.idEntry == resourceId) {
                    LogUtil.logDebug(TAG, "matched by resourceId")
                    return child
                }
            }
        }
        return null
    }

    override fun toString(): String {
        return "Neighbor(childIndex=$childIndex, refOffset=$refOffset)"
    }

    companion object {
        private const val TAG = "Neighbor"
    }
}

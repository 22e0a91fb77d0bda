/*
 * Matches one direct child of the node it is given. It tries a fixed child position first, then
 * searches the children by resource id entry, class name, extra class name and full-text regex, in
 * that order. The first strategy that yields a node wins, and a strategy whose criterion is null
 * or empty yields nothing and passes control to the next. When a node is found and the inherited
 * dataField passes checkDataField, the node is stored under that field in the shared
 * content.matched map. The node is returned either way, so the caller can keep matching beneath
 * it.
 */
package extractrule

import app.rule.getExtraClassName
import com.coloros.commons.LogUtil
import com.google.gson.annotations.SerializedName
import app.prisavan.rule.MatchContent
import app.prisavan.rule.ViewNodeWrapper
import java.util.regex.Pattern

/**
 * leaf匹配树根节点[ViewNodeWrapper]下的下一层对应区块（适用于匹配根下子节点中唯一合法值）
 */
internal class LeafRule(
    /**
     * 根节点的第XX个子节点
     */
    @SerializedName("childIndex")
    private val childIndex: Int? = null
) : ViewRuleNode() {
    /**
     * 按照childIndex，className等规则匹配
     */
    override fun matchSelf(content: MatchContent, target: ViewNodeWrapper): ViewNodeWrapper? {
        LogUtil.logDebug(TAG, "matchSelf")
        // The elvis chain gives a usable childIndex priority: with childIndex 0 and a resourceId
        // also set, the first child is returned whenever the target has any children, even if a
        // different child carries that id.
        val node = matchByChildIndex(target) ?: matchByResourceId(target) ?: matchByClassName(target)
            ?: matchByExtraClassName(target) ?: matchByRegex(target)

        if (node == null) {
            LogUtil.logWarn(TAG, "match failed")
            return node
        }
        // A missing dataField, or text rejected by the illegal-field regex, only skips recording;
        // the node is still returned so the nested rules under this one run from it.
        if (dataField.isNullOrEmpty() || !checkDataField(content, node)) {
            LogUtil.logDebug(TAG, "<$dataField> is illegal")
            return node
        }
        LogUtil.logDebug(TAG, "<$dataField> matched")
        // Stores a one-element list for this field; ViewRuleNode.match skips any rule whose field
        // is already a key here, so normally the first rule to record a field keeps it.
        content.matched[dataField!!] = mutableListOf(node)

        return node
    }

    /**
     * This hash and the equality below consider only childIndex, and a null index hashes to 0.
     */
    override fun hashCode(): Int {
        return childIndex?.hashCode() ?: 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is LeafRule) {
            return false
        }
        if (this.childIndex != other.childIndex) {
            return false
        }
        return true
    }

    /**
     * 匹配第childIndex个子节点
     */
    fun matchByChildIndex(target: ViewNodeWrapper): ViewNodeWrapper? {
        // A null or negative index turns this strategy off; an index past the last child, such as
        // 3 on a node with 3 children, also yields null.
        if (childIndex == null || childIndex < 0) {
            return null
        }
        LogUtil.logDebug(TAG, "matchLeafByChildIndex")
        return if (childIndex < target.children.size) {
            target.children[childIndex]
        } else null
    }

    /**
     * 在自身孩子节点中按照className查找
     */
    fun matchByClassName(target: ViewNodeWrapper): ViewNodeWrapper? {
        className2 ?: return null
        className2.takeIf { it.isNotEmpty() }?.let {
            for (child in target.children) {
                if (child.proxy.className == className2) {
                    LogUtil.logDebug(TAG, "matched by className")
                    return child
                }
            }
        }
        return null
    }

    /**
     * 在自身孩子节点中按照extraClassName查找
     */
    fun matchByExtraClassName(target: ViewNodeWrapper): ViewNodeWrapper? {
        extraClassName ?: return null
        extraClassName.takeIf { it.isNotEmpty() }?.let {
            for (child in target.children) {
                if (child.proxy.getExtraClassName() == extraClassName) {
                    LogUtil.logDebug(TAG, "matched by extraClassName")
                    return child
                }
            }
        }
        return null
    }

    /**
     * 在自身孩子节点中按照regularPattern查找
     */
    fun matchByRegex(target: ViewNodeWrapper): ViewNodeWrapper? {
        regularPattern ?: return null
        regularPattern.takeIf { it.isNotEmpty() }?.let {
            // The pattern is compiled on every call, and matches() requires the whole text to
            // match, so pattern "ab" does not match text "abc".
            val matcher = Pattern.compile(regularPattern)
            for (child in target.children) {
                // Children with null or empty text are skipped rather than tested against the
                // pattern.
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
     * 在自身孩子节点中按照resourceId查找
     */
    fun matchByResourceId(target: ViewNodeWrapper): ViewNodeWrapper? {
        resourceId ?: return null
        resourceId.takeIf { it.isNotEmpty() }?.let {
            for (child in target.children) {
                if (child.proxy.idEntry == resourceId) {
                    LogUtil.logDebug(TAG, "matched by resourceId")
                    return child
                }
            }
        }
        return null
    }

    override fun toString(): String {
        return "Leaf(childIndex=$childIndex)"
    }

    companion object {
        private const val TAG = "Leaf"
    }
}

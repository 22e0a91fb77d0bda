/*
 * Finds one node below a target view node and can store it under a data field, in the same way as
 * the ancestor rule but looking downward. A non-negative childIndex picks a direct child by
 * position. Otherwise the nearest match by id entry, class name, extra class name or text regex is
 * searched for among all descendants, never the target itself. The first lookup that yields a node
 * is returned, and it goes into content.matched as a one-element list when the data field passes
 * checkDataField.
 */
package extractrule

import com.coloros.commons.LogUtil.logDebug
import com.coloros.commons.LogUtil.logWarn
import com.google.gson.annotations.SerializedName
import java.util.regex.Pattern
import app.rule.getExtraClassName
import app.prisavan.rule.MatchContent
import app.prisavan.rule.ViewNodeWrapper

data class ChildrenRule(
        @SerializedName("childIndex") val childIndex: Int? = null
) : ViewRuleNode() {

    companion object {
        private const val TAG = "Children"
    }

    override fun matchSelf(content: MatchContent, target: ViewNodeWrapper): ViewNodeWrapper? {
        logDebug(TAG, "matchSelf")
        val r = matchByChildIndex(target)
                ?: matchByResourceIdDeep(target)
                ?: matchByClassNameDeep(target)
                ?: matchByExtraClassNameDeep(target)
                ?: matchByRegDeep(target)
        if (r == null) {
            logWarn(TAG, "match failed")
            return null
        }
        val dataField = dataField
        if (!dataField.isNullOrEmpty() && checkDataField(content, r)) {
            logDebug(TAG, """<$dataField> matched""")
            content.matched[dataField] = mutableListOf(r)
        } else logDebug(TAG, """<$dataField> is illegal""")
        return r
    }

    /**
     * With three children, childIndex 0 returns the first child. childIndex 3 is out of range and
     * gives null, so the chain in matchSelf falls through to the resource id search.
     */
    fun matchByChildIndex(target: ViewNodeWrapper): ViewNodeWrapper? {
        if ((childIndex ?: -1) >= 0) {
            if (childIndex!! < target.children.size) {
                logDebug(TAG, "matched by childIndex")
                return target.children[childIndex]
            }
        }
        return null
    }

    /**
     * The search is depth-first pre-order: a child is tested, then its whole subtree, before the
     * next sibling. So a matching grandchild under the first child wins over a matching second
     * child.
     */
    fun matchByResourceIdDeep(target: ViewNodeWrapper): ViewNodeWrapper? {
        if (!resourceId.isNullOrEmpty()) {
            for (subNode in target.children) {
                if (subNode.proxy.idEntry == resourceId) {
                    logDebug(TAG, "matched by resourceId")
                    return subNode
                }
                val r = matchByResourceIdDeep(subNode)
                if (r != null) return r
            }
        }
        return null
    }

    fun matchByClassNameDeep(target: ViewNodeWrapper): ViewNodeWrapper? {
        if (!className2.isNullOrEmpty()) {
            for (subNode in target.children) {
                if (subNode.proxy.className == className2) {
                    logDebug(TAG, "matched by className")
                    return subNode
                }
                val r = matchByClassNameDeep(subNode)
                if (r != null) return r
            }
        }
        return null
    }

    fun matchByExtraClassNameDeep(target: ViewNodeWrapper): ViewNodeWrapper? {
        if (!extraClassName.isNullOrEmpty()) {
            for (subNode in target.children) {
                if (subNode.proxy.getExtraClassName() == extraClassName) {
                    logDebug(TAG, "matched by extraClassName")
                    return subNode
                }
                val r = matchByExtraClassNameDeep(subNode)
                if (r != null) return r
            }
        }
        return null
    }

    /**
     * The pattern is compiled once per rule instance, on first use. The delegate is transient, so
     * Gson leaves the lazy holder out of serialization.
     */
    @delegate:Transient
    val textPattern: Pattern? by lazy {
        if (!regularPattern.isNullOrEmpty()) regularPattern.toPattern() else null
    }

    /**
     * The guard on regularPattern means textPattern is non-null inside the loop.
     */
    fun matchByRegDeep(target: ViewNodeWrapper): ViewNodeWrapper? {
        if (!regularPattern.isNullOrEmpty()) {
            for (subNode in target.children) {
                val text = subNode.proxy.text
                if (text?.isNotEmpty() == true && textPattern?.matcher(text)?.matches() == true) {
                    logDebug(TAG, "matched by reg")
                    return subNode
                }
                val r = matchByRegDeep(subNode)
                if (r != null) return r
            }
        }
        return null
    }

    override fun toString(): String {
        return "Children(childIndex=$childIndex)"
    }
}

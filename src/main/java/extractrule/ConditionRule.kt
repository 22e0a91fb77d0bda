/*
 * Checks whether any descendant's text fully matches a regex and returns the first such node in
 * depth-first pre-order, or null. With no pattern set, the target itself is returned, so the
 * condition counts as met. The pattern is compiled lazily, once per instance.
 */
package extractrule

import com.coloros.commons.LogUtil.logDebug
import com.google.gson.annotations.SerializedName
import app.prisavan.rule.ViewNodeWrapper
import java.util.regex.Pattern

data class ConditionRule(
    @SerializedName("regularPattern") val regularPattern: String? = null
) {

    companion object {
        private const val TAG = "Condition"
    }

    @delegate:Transient
    val compiledPattern: Pattern? by lazy {
        regularPattern?.takeIf { it.isNotEmpty() }?.toPattern()
    }

    fun findMatch(target: ViewNodeWrapper): ViewNodeWrapper? {
        // Recursive calls see the same non-empty pattern, so this early return only ever fires at
        // the top call.
        if (regularPattern.isNullOrEmpty()) return target
        for (subNode in target.children) {
            val text = subNode.proxy.text
            if (text?.isNotEmpty() == true && compiledPattern?.matcher(text)?.matches() == true) {
                logDebug(TAG, """matched by reg:$regularPattern""")
                return subNode
            }
            findMatch(subNode)?.run {
                return this
            }
        }
        return null
    }

    override fun toString(): String = "Condition(regularPattern=$regularPattern)"
}

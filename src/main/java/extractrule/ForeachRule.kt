/*
 * Gathers every node that meets one criterion into an array-typed data field. match goes on only
 * if the field is declared in content.dataDef with dataType "array" and has no entry yet. It then
 * tries the resource id, class name, extra class name and regex lookups in that order, and stops
 * after the first lookup that adds anything. Each lookup walks the target's descendants through
 * collectMatches.
 */
package extractrule

import com.coloros.commons.LogUtil.logDebug
import com.coloros.commons.LogUtil.logErrorDetail
import com.coloros.commons.LogUtil.logWarn
import app.rule.getExtraClassName
import app.prisavan.rule.MatchContent
import app.prisavan.rule.ViewNodeWrapper

class ForeachRule : ViewRuleNode() {

    companion object {
        private const val TAG = "Foreach"
        /**
         * A matching node is appended and its subtree is not searched further. If a list node and
         * its child both match, only the list node is added. The list is created in
         * content.matched at the first hit. The !! relies on match having checked that dataField
         * is set.
         */
        fun collectMatches(
            matchCondition: (ViewNodeWrapper) -> Boolean,
            content: MatchContent,
            rule: ForeachRule,
            target: ViewNodeWrapper,
        ) {
            if (matchCondition(target)) {
                val name = rule.dataField!!
                val list = content.matched[name] ?: mutableListOf<ViewNodeWrapper>().apply {
                    content.matched[name] = this
                }
                list.add(target)
            } else target.children.forEach { collectMatches(matchCondition, content, rule, it) }
        }
    }

    override fun match(content: MatchContent, target: ViewNodeWrapper) {
        logDebug(TAG, "match")
        if (!dataField.isNullOrEmpty()) {
            val def = content.dataDef[dataField]
            if (def != null && def.dataType == "array") {
                // An existing entry makes the whole rule a no-op, so nodes are never appended to
                // an earlier result.
                if (content.matched.containsKey(dataField)) {
                    logWarn(TAG, "<$dataField> is already matched")
                    return
                }
                // Try each strategy in turn until one fills the data field
                for (mr in listOf(::matchByResourceId, ::matchByClassName, ::matchByExtraClassName, ::matchByReg)) {
                    mr(content, target)
                    // A key exists only after a node was added, so a lookup that finds nothing
                    // leaves the map untouched and the next lookup is tried.
                    if (content.matched.containsKey(dataField)) {
                        logWarn(TAG, "<$dataField> is already matched by ${mr.name}")
                        break
                    }
                }
                return
            } else logWarn(TAG, "<$dataField>'s dataType must be array.")
        } else logErrorDetail(TAG, "The dataField is missing")
    }

    /**
     * shouldSkip is true when the lookup's criterion is empty. The walk starts at the children, so
     * the target itself is never collected.
     */
    fun matchDescendants(
        content: MatchContent,
        target: ViewNodeWrapper,
        matchCondition: (ViewNodeWrapper) -> Boolean,
        shouldSkip: Boolean
    ) {
        if (shouldSkip) return
        target.children.forEach { collectMatches(matchCondition, content, this, it) }
    }

    fun matchByResourceId(content: MatchContent, target: ViewNodeWrapper) {
        matchDescendants(content, target, { it.proxy.idEntry == resourceId }, resourceId.isNullOrEmpty())
    }

    fun matchByClassName(content: MatchContent, target: ViewNodeWrapper) {
        matchDescendants(content, target, { it.proxy.className == className2 }, className2.isNullOrEmpty())
    }

    fun matchByExtraClassName(content: MatchContent, target: ViewNodeWrapper) {
        matchDescendants(content, target, { it.proxy.getExtraClassName() == extraClassName }, extraClassName.isNullOrEmpty())
    }

    /**
     * Here empty text is still tested, so a pattern such as .* collects nodes with empty text,
     * while null text counts as no match.
     */
    fun matchByReg(content: MatchContent, target: ViewNodeWrapper) {
        if (!regularPattern.isNullOrEmpty()) {
            val p = regularPattern.toPattern()
            matchDescendants(content, target, { node -> node.proxy.text?.let { p.matcher(it).matches() } ?: false }, false)
        }
    }
}

/*
 * Finds one ancestor of a target view node and can store it under a data field. matchSelf tries
 * five lookups in a fixed order: a fixed number of levels up, then the nearest ancestor whose id
 * entry, class name, extra class name or text matches the configured value. The first lookup that
 * finds a node wins. If a data field is named and checkDataField accepts the node, the node goes
 * into content.matched as a one-element list, replacing any earlier entry for that field.
 */
package extractrule

import com.coloros.commons.LogUtil.logDebug
import com.coloros.commons.LogUtil.logWarn
import com.google.gson.annotations.SerializedName
import app.rule.getExtraClassName
import app.prisavan.rule.MatchContent
import app.prisavan.rule.ViewNodeWrapper

data class AncestorRule(
        @SerializedName("generationNum")
        val generationNum: Int? = null
) : ViewRuleNode() {

    companion object {
        private const val TAG = "Ancestor"
    }

    /**
     * The order of the elvis chain sets precedence. A non-negative generationNum wins even when
     * resourceId is also set, and each later lookup runs only when every earlier one returned
     * null.
     */
    override fun matchSelf(content: MatchContent, target: ViewNodeWrapper): ViewNodeWrapper? {
        logDebug(TAG, "matchSelf")
        val r = matchByGenerationNum(target)
                ?: matchByResourceId(target)
                ?: matchByClassName(target)
                ?: matchByExtraClassName(target)
                ?: matchByReg(target)
        if (r == null) {
            logWarn(TAG, "match failed")
            return null
        }
        val dataField = dataField
        // The found node is returned even when the data field is empty or checkDataField rejects
        // it; only the store into content.matched depends on these checks.
        if (!dataField.isNullOrEmpty() && checkDataField(content, r)) {
            logDebug(TAG, """<$dataField> matched""")
            content.matched[dataField] = mutableListOf(r)
        } else logDebug(TAG, """<$dataField> is illegal""")
        return r
    }

    /**
     * A null or negative generationNum turns this lookup off, and 0 returns the target itself.
     * With generationNum 2 and the chain target → parent → grandparent, the loop stops on the
     * grandparent. If the target has only a parent, c becomes null and the result is null.
     */
    fun matchByGenerationNum(target: ViewNodeWrapper): ViewNodeWrapper? {
        var r: ViewNodeWrapper? = null
        if ((generationNum ?: -1) >= 0) {
            var n = generationNum!!
            // Climb n levels up; running past the root means no match
            var c: ViewNodeWrapper? = target
            while (n > 0 && c != null) {
                c = c.parent
                n--
            }
            if (c != null) {
                logDebug(TAG, "matched by generationNum")
                r = c
            }
        }
        return r
    }

    /**
     * The search starts at the parent, so the target itself is never tested, and the nearest
     * matching ancestor is returned; the class name and extra class name lookups below climb the
     * same way.
     */
    fun matchByResourceId(target: ViewNodeWrapper): ViewNodeWrapper? {
        if (!resourceId.isNullOrEmpty()) {
            var c: ViewNodeWrapper? = target.parent
            while (c != null) {
                if (c.proxy.idEntry == resourceId) {
                    logDebug(TAG, "matched by resourceId")
                    return c
                }
                c = c.parent
            }
        }
        return null
    }

    fun matchByClassName(target: ViewNodeWrapper): ViewNodeWrapper? {
        if (!className2.isNullOrEmpty()) {
            var c: ViewNodeWrapper? = target.parent
            while (c != null) {
                if (c.proxy.className == className2) {
                    logDebug(TAG, "matched by className")
                    return c
                }
                c = c.parent
            }
        }
        return null
    }

    fun matchByExtraClassName(target: ViewNodeWrapper): ViewNodeWrapper? {
        if (!extraClassName.isNullOrEmpty()) {
            var c: ViewNodeWrapper? = target.parent
            while (c != null) {
                if (c.proxy.getExtraClassName() == extraClassName) {
                    logDebug(TAG, "matched by extraClassName")
                    return c
                }
                c = c.parent
            }
        }
        return null
    }

    /**
     * matches() needs the whole text to fit, so the pattern \d+ accepts "42" but not "a42".
     * Ancestors with null or empty text are skipped.
     */
    fun matchByReg(target: ViewNodeWrapper): ViewNodeWrapper? {
        if (!regularPattern.isNullOrEmpty()) {
            val p = regularPattern!!.toPattern()
            var c: ViewNodeWrapper? = target.parent
            while (c != null) {
                val text = c.proxy.text
                if (text?.isNotEmpty() == true && p.matcher(text).matches()) {
                    logDebug(TAG, "matched by reg")
                    return c
                }
                c = c.parent
            }
        }
        return null
    }

    override fun toString(): String {
        return "Ancestor(generationNum=$generationNum)"
    }
}

/*
 * Holds field definitions by name and a fresh per-instance map of matched nodes by key.
 */
package app.prisavan.rule

data class MatchContent(
    val dataDef: Map<String, DataDef>,
    val matched: MutableMap<String, MutableList<ViewNodeWrapper>> = mutableMapOf()
)

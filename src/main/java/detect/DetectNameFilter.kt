/*
 * Predicate over match contents: true when the match's uuid for detectName equals nextUuid, or
 * when the match is not valid.
 */
package detect

import match.MatchContent

class DetectNameFilter(private val manager: DetectManagerImpl, private val detectName: String, private val nextUuid: String) : Function1<MatchContent, Boolean> {
    override fun invoke(it: MatchContent): Boolean {
        val matchUuid = DetectManagerImpl.getMatchUuid(manager, it, detectName)

        return  matchUuid == nextUuid || !DetectManagerImpl.isMatchValid(manager, it)
    }
}

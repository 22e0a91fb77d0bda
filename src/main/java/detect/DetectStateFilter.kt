/*
 * Predicate over match contents: true when the match's uuid for detectName equals uuid, or the
 * match is not valid.
 */
package detect

import match.MatchContent

class DetectStateFilter(private val manager: DetectManagerImpl, private val detectName: String, private val uuid: String) : Function1<MatchContent, Boolean> {
    override fun invoke(it: MatchContent): Boolean {
        val matchUuid = DetectManagerImpl.getMatchUuid(manager, it, detectName)

        return matchUuid == uuid || !DetectManagerImpl.isMatchValid(manager, it)
    }

}

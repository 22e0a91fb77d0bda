package match

import quatebex.QuateBexListener
import java.lang.ref.WeakReference

/**
 * One detection that a client started: its name, its configuration's uuid and the listener that
 * hears of it, held weakly so that a client that is gone leaves an invalid match behind.
 */
class MatchContent(val detectName: String, val configUuid: String, listener: QuateBexListener) {
    val listener = WeakReference(listener)
}

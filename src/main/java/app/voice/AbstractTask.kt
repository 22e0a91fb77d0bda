/*
 * Base for service tasks: keeps context, service hash, start id and intent, stamps creation on the
 * elapsed-realtime clock, and leaves running and expiry to subclasses.
 */
package app.voice

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import collect.CollectStartInfo

abstract class AbstractTask(
    val context: Context,
    val serviceHash: Int,
    var startId: Int,
    var intent: Intent
) {

    val startTime = SystemClock.elapsedRealtime()
    var stage = -1
    var startInfo: CollectStartInfo? = null

    abstract suspend fun execute(startId: Int, intent: Intent)

    abstract fun isExpired(): Boolean

}

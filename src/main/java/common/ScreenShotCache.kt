package common

import android.content.Context
import app.prisavan.tracking.BitmapShareHelper
import com.coloros.commons.LogUtil

/**
 * The screenshots a collection shared with the memory app (their content URIs): the memory app
 * reads them after the collection has ended, so they are kept, and the oldest are deleted once
 * more than [MAX_KEPT] are held.
 */
object ScreenShotCache {
    private const val TAG = "ScreenShotCache"
    private const val MAX_KEPT = 10
    private val uris = ArrayDeque<String>()

    suspend fun captureOrCached(context: Context, uri: String?) {
        if (uri.isNullOrEmpty()) return
        val dropped = synchronized(uris) {
            if (uri in uris) return
            uris.addLast(uri)
            buildList { while (uris.size > MAX_KEPT) add(uris.removeFirst()) }
        }
        LogUtil.logDebug(TAG, "keep $uri, delete ${dropped.size}")
        dropped.forEach { BitmapShareHelper.deleteByUri(context, it) }
    }
}

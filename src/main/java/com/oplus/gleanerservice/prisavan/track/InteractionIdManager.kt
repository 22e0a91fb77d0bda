/*
 * Holds one shared trace id for the current interaction: refreshId sets a new UUID, clearId
 * empties it and getId reads it. All three are synchronized on the object, so readers see the
 * latest value.
 */
package com.oplus.gleanerservice.prisavan.track

import android.util.Log
import com.coloros.commons.logDebug
import com.coloros.commons.utils.UuidUtil

internal object InteractionIdManager {

    private const val TAG = "InteractionIDManager"
    /**
     * An empty string means no interaction has started yet or the id was cleared.
     */
    private var traceId: String = ""

    @Synchronized
    fun clearId() {
        logDebug(TAG, "clearId")
        traceId = ""
    }

    private fun generateId(): String {
        return UuidUtil.uuid
    }

    @Synchronized
    fun getId(): String {
        return traceId
    }

    @Synchronized
    fun refreshId() {
        val newId = generateId()
        Log.i(TAG, "x-trace-id: $newId")
        traceId = newId
    }
}

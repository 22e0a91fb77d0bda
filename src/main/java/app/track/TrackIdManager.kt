/*
 * Holds one id made by createId when the object first loads; getTrackId returns it, and later
 * createId calls return new ids without storing them.
 */
package app.track

import com.coloros.commons.LogUtil
import com.coloros.commons.utils.UuidUtil

/**
 * AiTrackIdManager
 */
object TrackIdManager {

    private const val TAG = "AiTrackIdManager"

    private var trackId: String = createId()

    fun getTrackId(): String {
        return trackId
    }

    fun createId(): String {
        val uuid = UuidUtil.uuid
        LogUtil.logDebug(TAG, "createId, result=$uuid")
        return uuid
    }
}

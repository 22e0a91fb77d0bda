package datastore

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.framework.schema.PreprocessData

/*
 * Where the memories go: the memory app (com.oplus.aimemory) keeps them and answers their ids
 * through its store provider.
 */

private const val TAG = "MemoryStore"
private val MEMORY_STORE_URI: Uri = Uri.parse("content://com.oplus.aimemory.memory")
private const val METHOD_SAVE = "saveMemory"
const val KEY_MEMORY_ID = "memoryId"
const val KEY_DATA = "data"
const val KEY_THING = "thing"
const val KEY_SCREENSHOT = "screenshot"
const val KEY_PROCESSED = "processed"
const val KEY_CONTINUOUS_STOP = "continuousStop"

/** Stores a new memory; returns its id. */
fun saveWithoutMemoryId(
    context: Context,
    preprocessData: PreprocessData?,
    writeString: String?,
    thingWriteString: String?,
    isXuanShang: Boolean?,
    isContinuous: Boolean
): String? = saveMemory(context, null, preprocessData, writeString, thingWriteString, isXuanShang, isContinuous)

/** Stores into the memory [memoryId] (a later stage, or the stop of a continuous record). */
fun saveWithMemoryId(
    context: Context,
    preprocessData: PreprocessData?,
    memoryId: String,
    writeString: String?,
    thingWriteString: String?,
    isXuanShang: Boolean?,
    isContinuous: Boolean
): String? = saveMemory(context, memoryId, preprocessData, writeString, thingWriteString, isXuanShang, isContinuous)

private fun saveMemory(
    context: Context,
    memoryId: String?,
    preprocessData: PreprocessData?,
    writeString: String?,
    thingWriteString: String?,
    processed: Boolean?,
    continuousStop: Boolean
): String? {
    val extras = Bundle().apply {
        putString(KEY_DATA, writeString)
        putString(KEY_THING, thingWriteString)
        putString(KEY_SCREENSHOT, preprocessData?.screenshot)
        putBoolean(KEY_PROCESSED, processed == true)
        putBoolean(KEY_CONTINUOUS_STOP, continuousStop)
    }
    // An absent memory app (unknown authority) is a failed store, as is an answer without an id.
    val result = context.contentResolver.call(MEMORY_STORE_URI, METHOD_SAVE, memoryId, extras)
    val id = result?.getString(KEY_MEMORY_ID)
    LogUtil.logDebug(TAG, "saveMemory, memoryId: $memoryId -> $id")
    return id
}

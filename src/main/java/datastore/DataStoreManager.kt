/*
 * Stores a flash note through one of two save paths and returns the stored item id, or null.
 * saveData suspends the caller and launches the work on Dispatchers.IO in a newly created scope.
 * Once saving ends, whether it succeeded or failed, the caller is resumed with the id. A missing
 * or empty note id takes the first-save path, and any other id takes the continuation path.
 */
package datastore

import android.content.Context
import app.extension.resumeIfActive
import app.prisavan.tracking.DSTrack
import app.prisavan.tracking.KeyLogTrack
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.framework.schema.PreprocessData
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 数据仓库管理：对入库的所有存储进行封装
 */
object DataStoreManager {

  suspend fun saveData(saveType: Int, flashNoteId: String?, preprocessData: PreprocessData?, context: Context, isXuanShang: Boolean?): String? {
    return coroutineScope {
      suspendCancellableCoroutine { continuation ->
        val coroutineScope = CoroutineScope(Dispatchers.IO)
        coroutineScope.launch {
          LogUtil.logDebug("DataStoreManager", "saveData, saveType: $saveType, memoryId: $flashNoteId")
          KeyLogTrack.logDataStoreStart()
          val itemId = Ref.ObjectRef<String>()
          //是否为续笔记停止
          val isContinuous = saveType == PaymentStorage.StorageStage.CONTINUOUS_STOP.value
          try {
            var writeString: String? = null
            var thingWriteString: String? = null
            // Without preprocessData both strings stay null, but the save is still attempted.
            if (preprocessData != null) {
              writeString = preprocessData.writeString
              thingWriteString = preprocessData.thing?.getWriteString()
            }

            // isNullOrEmpty sends both null and "" to a new note, while "abc" continues note
            // "abc".
            if (flashNoteId.isNullOrEmpty()) {
              //首次入库
              itemId.element = saveWithoutMemoryId(context, preprocessData, writeString, thingWriteString, isXuanShang, isContinuous)
            } else {
              //续笔记入库
              itemId.element = saveWithMemoryId(context, preprocessData, flashNoteId, writeString, thingWriteString, isXuanShang, isContinuous)
            }
          } catch (error: Throwable) {
            // Any Throwable is caught here, so itemId stays null and the caller receives null
            // instead of an exception.
            LogUtil.logDebug("DataStoreManager", "saveData failed: ${error.message}")
            KeyLogTrack.logDataStoreEnd(error.message, saveType)
          }
          if (itemId.element != null) {
            DSTrack.setDataId(itemId.element)
          }
          continuation.resumeIfActive(itemId.element)
        }
      }
    }
  }



}

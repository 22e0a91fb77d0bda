package datastore

import android.content.Context
import com.oplus.gleanerservice.prisavan.framework.schema.PreprocessData

/**
 * The collectors' door to the memory store: what they save, at which stage, goes through
 * [DataStoreManager] to the memory app, and the stored memory's id comes back.
 */
object PaymentStorage {

    enum class SaveType(private val id: Int) {
        DEFAULT(0);

        fun ordinalId(): Int = id
    }

    /** The stages of a continuous record (and of the final, preprocessed data). */
    enum class StorageStage(val value: Int) {
        CONTINUOUS_STAGE_ONE(1),
        FLUID_DATA(2),
        CONTINUOUS_STOP(3),
    }

    enum class Status(val value: Int) {
        COMPLETED(4),
    }

    /**
     * Saves [data] as a new memory, or into the memory [memoryId]; [processed] tells that the data
     * went through preprocessing. Returns the stored memory's id, null when it was not stored.
     */
    suspend fun saveData(
        context: Context,
        data: PreprocessData?,
        memoryId: String? = null,
        processed: Boolean = false,
        saveType: Int = SaveType.DEFAULT.ordinalId()
    ): String? = DataStoreManager.saveData(saveType, memoryId, data, context, processed)
}

package config

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * The observe scene configs of `ixvitor_h5parse.db` (AgentConfigDaoImpl is its implementation).
 */
@Dao
interface NetConfigDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: NetConfigEntity): Long

    @Query(
        "SELECT * FROM observe_agent_config_data WHERE scene = :scene AND package_name = :packageName " +
            "AND activity_name = :activityName AND config_version = :version LIMIT 1"
    )
    suspend fun queryConfig(scene: String, packageName: String, activityName: String, version: String): NetConfigEntity?
}

package config

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One observe scene config fetched from the network and kept in `ixvitor_h5parse.db`: one row per
 * scene, package, activity and version (a later save of the same four replaces it), with the
 * time it was saved.
 */
@Entity(
    tableName = "observe_agent_config_data",
    indices = [Index(value = ["scene", "package_name", "activity_name", "config_version"], unique = true)]
)
class NetConfigEntity(
    @ColumnInfo(name = "activity_name") val activityName: String?,
    @ColumnInfo(name = "scene") val scene: String?,
    @ColumnInfo(name = "config_version") val configVersion: String?,
    @ColumnInfo(name = "package_name") val packageName: String?,
    @ColumnInfo(name = "content") val content: String?,
    @ColumnInfo(name = "update_time_millis") val updateTimeMillis: Long
) {
    /** The row id (0 until the row is stored). */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var syncTime: Long = 0

    override fun toString(): String =
        "NetConfigEntity(id=$syncTime, scene=$scene, packageName=$packageName, activityName=$activityName, " +
            "configVersion=$configVersion, updateTimeMillis=$updateTimeMillis, content=$content)"
}

/*
 * Room entity for one row of scene_rule, with defaults of -1, "-1" or empty string for every
 * column and an id that Room assigns.
 */
package com.coloros.commons.repository.db.dao

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Keep
@Entity(tableName = TelneVelBeanEntity.DB_TABLE_NAME)
data class TelneVelBeanEntity(
    var touchType: Int = -1,
    // TelneVelDao queries this column as sceneName
    @ColumnInfo(name = "sceneName")
    var scene: String = "",
    var appName: String = "",
    var pageName: String = "",
    var pageControlName: String = "",
    var viewId: String = "-1",
    var type: Int = -1,
    var ext: String = "-1",
    var channel: String = "-1"
) {
    /**
     * Declared outside the constructor, so it takes no part in the data class equals and hashCode;
     * the value 0 lets Room assign the next row id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0

    companion object {
        const val DB_TABLE_NAME = "scene_rule"
        const val PARAM_EXT_DEFAULT = "-1"
    }
}

package com.oplus.smartanalysis.rule.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/**
 * JSON keys are camelCase while the Kotlin properties and the columns of the `rule` table are
 * snake_case; RuleDao queries must use the column names.
 */
@Entity(tableName = "rule")
data class Rule(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    @ColumnInfo(name = "app_name") @SerializedName("appName") var app_name: String = "", // app_name
    @ColumnInfo(name = "package_name") @SerializedName("packageName") var package_name: String = "",  // package name
    @ColumnInfo(name = "config_version") @SerializedName("configVersion") var config_version: String = "",
    @ColumnInfo(name = "data") @SerializedName ("pageRule") var data: String = "", // rules
    @ColumnInfo(name = "create_time") @SerializedName("createTime") var create_time: String = "",
    @ColumnInfo(name = "update_time") @SerializedName("updateTime") var update_time: String = "",
) {
    // the rule data itself is only shown as its hash code
    override fun toString(): String {
        // createTime and updateTime are strings, so any ordering by them compares text, not dates.
        return "Rule(id=$id, app_name='$app_name', package_name='$package_name', config_version='$config_version', data='${data.hashCode()}', create_time='$create_time', update_time='$update_time')"
    }
}

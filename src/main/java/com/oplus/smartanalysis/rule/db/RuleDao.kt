package com.oplus.smartanalysis.rule.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RuleDao {
    /**
     * A Rule whose id already exists fails with a constraint error; id 0 lets Room generate one.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun addRule(rule: Rule): Long

    /**
     * Most recent means the largest config_version by text order. Returns null when the package has
     * no rule.
     */
    @Query("select * from rule where package_name = :packageName order by config_version desc")
    suspend fun getRecentRule(packageName: String): Rule?

    @Query("update rule set app_name = :appName, data = :data, create_time = :createTime, update_time = :updateTime where package_name = :packageName and config_version = :configVersion")
    suspend fun updateRule(
        appName: String,
        packageName: String,
        configVersion: String,
        data: String,
        createTime: String,
        updateTime: String
    ): Int

    /**
     * Returns null when no rule matches both package and version; with duplicates, the first row
     * found wins.
     */
    @Query("select * from rule where package_name = :packageName and config_version = :configVersion")
    suspend fun getRule(packageName: String, configVersion: String): Rule?

    @Query("select config_version from rule where package_name = :packageName")
    suspend fun getPackageVersions(packageName: String): List<String>

    @Query("select count(*) from rule")
    suspend fun getCount(): Int

    /**
     * Rows are matched by primary key, so only each Rule's id decides what is deleted.
     */
    @Delete
    suspend fun deleteRules(vararg rules: Rule)
}

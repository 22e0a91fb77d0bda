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
     * Most recent means the largest createTime by text order. Returns null when the package has no
     * rule.
     */
    @Query("SELECT * from RuleData WHERE packageName == :packageName ORDER BY createTime DESC LIMIT 1")
    suspend fun getRecentRule(packageName: String): Rule?

    @Query("UPDATE RuleData SET appName=:appName, packageName=:packageName, configVersion=:configVersion, pageRule=:data, createTime=:createTime, updateTime=:updateTime")
    suspend fun updateRule(
        appName: String,
        packageName: String,
        configVersion: String,
        data: String,
        createTime: String,
        updateTime: String
    ): Int

    /**
     * Returns null when no rule matches both package and version; with duplicates, the latest
     * createTime wins.
     */
    @Query("SELECT * from RuleData WHERE packageName == :packageName AND configVersion == :configVersion ORDER BY createTime DESC LIMIT 1")
    suspend fun getRule(packageName: String, configVersion: String): Rule?

    @Query("SELECT DISTINCT configVersion from RuleData WHERE packageName == :packageName ORDER BY createTime DESC")
    suspend fun getPackageVersions(packageName: String): List<String>

    @Query("SELECT COUNT(*) FROM RuleData")
    suspend fun getCount(): Int

    /**
     * Rows are matched by primary key, so only each Rule's id decides what is deleted.
     */
    @Delete
    suspend fun deleteRules(vararg rules: Rule)
}

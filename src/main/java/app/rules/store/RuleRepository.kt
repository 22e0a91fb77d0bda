/*
 * Declares the Room queries for stored rule configs: an insert that replaces on conflict, lookups
 * by package and activity, and an update of one version's row.
 */
package app.rules.store

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.prisavan.rule.PageRule
import app.prisavan.rule.RuleConfig

/** The rule_config table of RuleConfigDatabase; RuleRepository_Impl is its implementation. */
@Dao
interface RuleRepository {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRule(rule: RuleConfig): Long

    /**
     * configVersion only has to contain appVersion, so 1.2 also matches 1.2.5. With no ORDER BY,
     * which match LIMIT 1 returns is not fixed.
     */
    @Query(
        "SELECT * FROM rule_config WHERE packageName = :packageName AND activityName = :activityName" +
            " AND configVersion LIKE '%' || :appVersion || '%' LIMIT 1")
    suspend fun queryRuleForApp(
        packageName: String,
        activityName: String,
        appVersion: String
    ): RuleConfig?

    @Query("SELECT * FROM rule_config WHERE packageName = :packageName AND activityName = :activityName")
    suspend fun queryRules(packageName: String, activityName: String): List<RuleConfig>?

    @Query(
        "UPDATE rule_config SET configVersion = :configVersion, pageRules = :pageRules, updateTime = :updateTime " +
            "WHERE packageName = :packageName AND activityName = :activityName AND configVersion = :appVersion"
    )
    /**
     * Only the row whose configVersion equals appVersion exactly is changed, and the returned
     * count is 0 when no row matches.
     */
    suspend fun saveRule(
        packageName: String,
        activityName: String,
        configVersion: String,
        pageRules: List<PageRule>,
        updateTime: String,
        appVersion: String
    ): Int
}

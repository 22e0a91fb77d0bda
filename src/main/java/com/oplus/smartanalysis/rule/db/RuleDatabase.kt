/*
 * Room database at version 1 holding only the rule table; ruleDao keeps the first generated DAO.
 */
package com.oplus.smartanalysis.rule.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [Rule::class], exportSchema = false, version = 1)
abstract class RuleDatabase : RoomDatabase() {
    val ruleDao by lazy {
        createDao()
    }

    abstract fun createDao(): RuleDao

}

package com.oplus.gleanerservice.prisavan.framework.ability.extract.rule.db

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import app.rules.store.RuleRepository
import app.rules.store.RuleRepository_Impl

/**
 * Room implementation of [RuleConfigDatabase], written by hand in place of the annotation
 * processor's: the `rule_config` table of RuleConfig at schema version 1.
 */
class RuleConfigDatabase_Impl : RuleConfigDatabase() {

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        val callback = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(1) {
            override fun createAllTables(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `$TABLE` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        TEXT_COLUMNS.joinToString { "`$it` TEXT NOT NULL" } + ")"
                )
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
            }

            override fun dropAllTables(db: SupportSQLiteDatabase) {
                db.execSQL("DROP TABLE IF EXISTS `$TABLE`")
                mCallbacks?.forEach { it.onDestructiveMigration(db) }
            }

            override fun onCreate(db: SupportSQLiteDatabase) {
                mCallbacks?.forEach { it.onCreate(db) }
            }

            override fun onOpen(db: SupportSQLiteDatabase) {
                mDatabase = db
                internalInitInvalidationTracker(db)
                mCallbacks?.forEach { it.onOpen(db) }
            }

            override fun onPreMigrate(db: SupportSQLiteDatabase) {
                dropFtsSyncTriggers(db)
            }

            override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
                val columns = (TEXT_COLUMNS.map { TableInfo.Column(it, "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY) } +
                    TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY)).associateBy { it.name }
                val expected = TableInfo(TABLE, columns, emptySet(), emptySet())
                val found = TableInfo.read(db, TABLE)
                return if (expected == found) {
                    RoomOpenHelper.ValidationResult(true, null)
                } else {
                    RoomOpenHelper.ValidationResult(false, "$TABLE(RuleConfig).\n Expected:\n$expected\n Found:\n$found")
                }
            }
        }, IDENTITY_HASH, IDENTITY_HASH)
        val sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
            .name(config.name)
            .callback(callback)
            .build()
        return config.sqliteOpenHelperFactory.create(sqliteConfig)
    }

    override fun createInvalidationTracker(): InvalidationTracker {
        return InvalidationTracker(this, HashMap(), HashMap(), TABLE)
    }

    override fun clearAllTables() {
        assertNotMainThread()
        val db = openHelper.writableDatabase
        try {
            beginTransaction()
            db.execSQL("DELETE FROM `$TABLE`")
            setTransactionSuccessful()
        } finally {
            endTransaction()
            db.query("PRAGMA wal_checkpoint(FULL)").close()
            if (!db.inTransaction()) {
                db.execSQL("VACUUM")
            }
        }
    }

    override fun createDao(): RuleRepository = RuleRepository_Impl(this)

    private companion object {
        const val TABLE = "rule_config"
        val TEXT_COLUMNS = listOf("appName", "packageName", "configVersion", "activityName", "pageRules", "createTime", "updateTime")
        const val IDENTITY_HASH = "8b2e4d6f1a3c5e7092b4d6f8a1c3e5f7"
    }
}

package com.coloros.commons.repository.db

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import com.coloros.commons.repository.db.dao.TelneVelBeanEntity
import telnevel.TelneVelDao
import telnevel.TelneVelDao_Impl

/**
 * Room implementation of [GloableDatabase], written by hand in place of the annotation
 * processor's: the scene rule table of [TelneVelBeanEntity] at schema version 1.
 */
class GloableDatabase_Impl : GloableDatabase() {
    private val telneVelDao: TelneVelDao by lazy { TelneVelDao_Impl(this) }

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        val callback = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(1) {
            override fun createAllTables(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `$TABLE` (`touchType` INTEGER NOT NULL, `sceneName` TEXT NOT NULL, " +
                        "`appName` TEXT NOT NULL, `pageName` TEXT NOT NULL, `pageControlName` TEXT NOT NULL, " +
                        "`viewId` TEXT NOT NULL, `type` INTEGER NOT NULL, `ext` TEXT NOT NULL, `channel` TEXT NOT NULL, " +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)"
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
                val text = listOf("sceneName", "appName", "pageName", "pageControlName", "viewId", "ext", "channel")
                val columns = (text.map { TableInfo.Column(it, "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY) } +
                    listOf("touchType", "type").map { TableInfo.Column(it, "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY) } +
                    TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY)).associateBy { it.name }
                val expected = TableInfo(TABLE, columns, emptySet(), emptySet())
                val found = TableInfo.read(db, TABLE)
                return if (expected == found) {
                    RoomOpenHelper.ValidationResult(true, null)
                } else {
                    RoomOpenHelper.ValidationResult(false, "$TABLE(TelneVelBeanEntity).\n Expected:\n$expected\n Found:\n$found")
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

    override fun getDao(): TelneVelDao = telneVelDao

    private companion object {
        const val TABLE = TelneVelBeanEntity.DB_TABLE_NAME
        const val IDENTITY_HASH = "3d5c0a6e9f1b4c2d8e7a6b5c4d3e2f10"
    }
}

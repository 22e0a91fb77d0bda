package com.oplus.ixvitor.utils.network.h5parse

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import config.AgentConfigDaoImpl
import config.NetConfigDao

/**
 * Room implementation of [ObserveConfigDatabase], written by hand in place of the annotation
 * processor's: the `observe_agent_config_data` table of NetConfigEntity at schema version 1.
 */
class ObserveConfigDatabase_Impl : ObserveConfigDatabase() {
    @Volatile
    private var dao: NetConfigDao? = null

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        val callback = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(1) {
            override fun createAllTables(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `$TABLE` (`activity_name` TEXT, `scene` TEXT, `config_version` TEXT, " +
                        "`package_name` TEXT, `content` TEXT, `update_time_millis` INTEGER NOT NULL, " +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)"
                )
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `$INDEX` ON `$TABLE` (${INDEX_COLUMNS.joinToString { "`$it`" }})")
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
                val text = listOf("activity_name", "scene", "config_version", "package_name", "content")
                val columns = (text.map { TableInfo.Column(it, "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY) } +
                    TableInfo.Column("update_time_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY) +
                    TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY)).associateBy { it.name }
                val indices = setOf(TableInfo.Index(INDEX, true, INDEX_COLUMNS, INDEX_COLUMNS.map { "ASC" }))
                val expected = TableInfo(TABLE, columns, emptySet(), indices)
                val found = TableInfo.read(db, TABLE)
                return if (expected == found) {
                    RoomOpenHelper.ValidationResult(true, null)
                } else {
                    RoomOpenHelper.ValidationResult(false, "$TABLE(NetConfigEntity).\n Expected:\n$expected\n Found:\n$found")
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

    override fun getObserveConfigDao(): NetConfigDao =
        dao ?: synchronized(this) { dao ?: AgentConfigDaoImpl(this).also { dao = it } }

    private companion object {
        const val TABLE = "observe_agent_config_data"
        const val INDEX = "index_observe_agent_config_data_scene_package_name_activity_name_config_version"
        val INDEX_COLUMNS = listOf("scene", "package_name", "activity_name", "config_version")
        const val IDENTITY_HASH = "3c7e1b9d5a2f4c6e8b0d1f3a5c7e9b2d"
    }
}

/*
 * Supplies the concrete RuleDatabase that Room opens, describing schema version 1 with the single
 * `rule` table, and hands out one shared RuleDao. createOpenHelper plugs a RoomOpenHelper delegate
 * into the configured SQLite helper factory. Room then calls that delegate to create or drop
 * tables, check the schema and finish opening the database. createInvalidationTracker registers
 * the `rule` table for change tracking, and clearAllTables empties it.
 */
package com.oplus.smartanalysis.rule.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

public final class RuleDatabase_Impl extends RuleDatabase {
    /**
     * volatile, so the double-checked locking in createDao publishes a fully built DAO to other
     * threads.
     */
    private volatile RuleDao _ruleDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
        // 1 is the schema version. The two hash strings passed after the delegate are what
        // RoomOpenHelper compares with the identity hash stored in room_master_table.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(final SupportSQLiteDatabase _db) {
                _db.execSQL("CREATE TABLE IF NOT EXISTS `rule` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `app_name` TEXT NOT NULL, `package_name` TEXT NOT NULL, `config_version` TEXT NOT NULL, `data` TEXT NOT NULL, `create_time` TEXT NOT NULL, `update_time` TEXT NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Records the schema identity hash so a later open can tell whether the file
                // matches this schema; OR REPLACE keeps the table at a single row.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5b1e743c9ed004bcb1b79c7fe0c4d1dc')");
            }

            @Override
            public void dropAllTables(final SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `rule`");
                // After dropping the table, each registered callback is told of the destructive
                // migration; mCallbacks is null when none were set.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(final SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(final SupportSQLiteDatabase _db) {
                // The database reference and invalidation tracker are set up before user callbacks
                // run, so those callbacks can already rely on them.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(final SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsRule = new HashMap<String, TableInfo.Column>(7);
                // Column arguments are name, type, not-null flag, primary key position (1 for id,
                // 0 for the others), default value and the source of the definition.
                _columnsRule.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsRule.put("app_name", new TableInfo.Column("app_name", "TEXT", true, 0, null, 1));
                _columnsRule.put("package_name", new TableInfo.Column("package_name", "TEXT", true, 0, null, 1));
                _columnsRule.put("config_version", new TableInfo.Column("config_version", "TEXT", true, 0, null, 1));
                _columnsRule.put("data", new TableInfo.Column("data", "TEXT", true, 0, null, 1));
                _columnsRule.put("create_time", new TableInfo.Column("create_time", "TEXT", true, 0, null, 1));
                _columnsRule.put("update_time", new TableInfo.Column("update_time", "TEXT", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysRule = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesRule = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoRule = new TableInfo("rule", _columnsRule, _foreignKeysRule, _indicesRule);
                final TableInfo _existingRule = TableInfo.read(_db, "rule");
                // Any difference in columns, types, nullability, keys or indexes fails validation,
                // and the message shows both the expected and the found table.
                if (!_infoRule.equals(_existingRule)) {
                    return new RoomOpenHelper.ValidationResult(false, "rule(com.oplus.smartanalysis.rule.db.Rule).\n"
                            + " Expected:\n" + _infoRule + "\n"
                            + " Found:\n" + _existingRule);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }

            @Override
            public void onPostMigrate(final SupportSQLiteDatabase _db) {
            }
        }, "5b1e743c9ed004bcb1b79c7fe0c4d1dc", "4a0d9b322b1c1e8d0caab048aff93945");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(_openCallback)
                .build();
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only `rule` is tracked; there are no shadow tables or views to map.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "rule");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, since the work below blocks on disk I/O.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `rule`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the delete commits, a full WAL checkpoint and then VACUUM reclaim space.
            // VACUUM is skipped while an outer transaction is still open, because SQLite cannot
            // vacuum inside a transaction.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public RuleDao createDao() {
        // Fast path without locking once the DAO exists; the second check under the lock stops two
        // racing threads from each creating an instance.
        if (_ruleDao != null) {
            return _ruleDao;
        } else {
            synchronized(this) {
                if(_ruleDao == null) {
                    _ruleDao = new RuleDao_Impl(this);
                }
                return _ruleDao;
            }
        }
    }
}

package com.oplus.smartanalysis.rule.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import w0.b_2;
import w0.d_2;

import y0.g_2;
import y0.h_2;

/**
 * Room database implementation holding the single `rule` table at schema version 1.
 */
public final class RuleDatabase_Impl extends RuleDatabase {
    private volatile RuleDao _ruleDao;

    @Override
    public h_2 createOpenHelper(final DatabaseConfiguration config) {
        // The version passed to the Delegate is compared with the stored database version to
        // decide whether migration runs.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(final g_2 _db) {
                _db.t("CREATE TABLE IF NOT EXISTS `rule` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `app_name` TEXT NOT NULL, `package_name` TEXT NOT NULL, `config_version` TEXT NOT NULL, `data` TEXT NOT NULL, `create_time` TEXT NOT NULL, `update_time` TEXT NOT NULL)");
                _db.t("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash must equal the identity hash passed to RoomOpenHelper below. If they
                // differ, opening the database fails the identity check.
                _db.t("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5b1e743c9ed004bcb1b79c7fe0c4d1dc')");
            }

            @Override
            public void dropAllTables(final g_2 _db) {
                _db.t("DROP TABLE IF EXISTS `rule`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).b(_db);
                    }
                }
            }

            @Override
            public void onCreate(final g_2 _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).a(_db);
                    }
                }
            }

            @Override
            public void onOpen(final g_2 _db) {
                // mDatabase is set before the invalidation tracker and the callbacks run, so they
                // see the opened database.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).c(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(final g_2 _db) {
                b_2.b(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(final g_2 _db) {
                final HashMap<String, d_2.a_2> _columnsRule = new HashMap<String, d_2.a_2>(7);
                // Only `id` has primary key position 1. Every column is NOT NULL, which matches
                // the CREATE TABLE statement above.
                _columnsRule.put("id", new d_2.a_2("id", "INTEGER", true, 1, null, 1));
                _columnsRule.put("app_name", new d_2.a_2("app_name", "TEXT", true, 0, null, 1));
                _columnsRule.put("package_name", new d_2.a_2("package_name", "TEXT", true, 0, null, 1));
                _columnsRule.put("config_version", new d_2.a_2("config_version", "TEXT", true, 0, null, 1));
                _columnsRule.put("data", new d_2.a_2("data", "TEXT", true, 0, null, 1));
                _columnsRule.put("create_time", new d_2.a_2("create_time", "TEXT", true, 0, null, 1));
                _columnsRule.put("update_time", new d_2.a_2("update_time", "TEXT", true, 0, null, 1));
                final HashSet<d_2.c_2> _foreignKeysRule = new HashSet<d_2.c_2>(0);
                final HashSet<d_2.e_2> _indicesRule = new HashSet<d_2.e_2>(0);
                final d_2 _infoRule = new d_2("rule", _columnsRule, _foreignKeysRule, _indicesRule);
                final d_2 _existingRule = d_2.a(_db, "rule");
                // Any difference between the expected and actual columns, foreign keys or indices
                // rejects the schema. The message shows both versions.
                if (!_infoRule.equals(_existingRule)) {
                    return new RoomOpenHelper.ValidationResult(false, "rule(com.oplus.smartanalysis.rule.db.Rule).\n"
                            + " Expected:\n" + _infoRule + "\n"
                            + " Found:\n" + _existingRule);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }

            @Override
            public void onPostMigrate(final g_2 _db) {
            }
        }, "5b1e743c9ed004bcb1b79c7fe0c4d1dc", "4a0d9b322b1c1e8d0caab048aff93945");
        final h_2.b_2 _sqliteConfig = h_2.b_2.a(config.a)
                .d(config.b)
                .c(_openCallback)
                .b();
        return config.c.a(_sqliteConfig);
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // `rule` is the only table tracked, so writes to it are what notify observers.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "rule");
    }

    @Override
    public void clearAllTables() {
        // Deleting and vacuuming block the calling thread, so this must not run on the main
        // thread.
        super.assertNotMainThread();
        final g_2 _db = super.getOpenHelper().b0();
        try {
            super.beginTransaction();
            _db.t("DELETE FROM `rule`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint and VACUUM run after endTransaction, because VACUUM cannot run inside
            // a transaction.
            _db.c0("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.u0()) {
                _db.t("VACUUM");
            }
        }
    }

    @Override
    public RuleDao createDao() {
        // Double-checked locking on a volatile field creates at most one RuleDao per database,
        // even when several threads ask for it at once.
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

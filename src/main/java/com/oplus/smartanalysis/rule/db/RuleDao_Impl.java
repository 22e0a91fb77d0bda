/*
 * Implements RuleDao's suspending data access over the single `rule` table: insert, delete by id,
 * update by package and version, count, and read versions or whole rows. The constructor builds
 * three reusable statement helpers bound to the RoomDatabase, and the write methods share them.
 * Read methods create a pooled RoomSQLiteQuery on each call instead. Every method wraps its work
 * in a Callable and passes it to CoroutinesRoom.execute, with writes flagged as transactional; the
 * result comes back through the Continuation. Each read acquires a query, runs it with
 * DBUtil.query and maps the cursor, then closes the cursor and releases the query in a finally
 * block.
 */
package com.oplus.smartanalysis.rule.db;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class RuleDao_Impl implements RuleDao {
    /**
     * Database that every statement runs against; it also provides the begin, success and end
     * transaction calls used by the write methods.
     */
    private final RoomDatabase __db;

    /**
     * Builds and binds the insert used by addRule; as a shared statement it is compiled once and
     * reused across calls.
     */
    private final EntityInsertionAdapter<Rule> __insertionAdapterOfRule;

    /**
     * Binds only the id of each Rule, so deleteRules removes rows by primary key whatever the
     * other fields hold.
     */
    private final EntityDeletionOrUpdateAdapter<Rule> __deletionAdapterOfRule;

    /**
     * Shared prepared statement for updateRule; it must be acquired before binding and released
     * after running so later calls can reuse it.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateRule;

    public RuleDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfRule = new EntityInsertionAdapter<Rule>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next
                // autoincrement id. For example, a Rule with id 0 gets a fresh id, while id 7 is
                // stored as 7, and if row 7 already exists OR ABORT makes the insert fail with a
                // constraint error.
                return "INSERT OR ABORT INTO `rule` (`id`,`app_name`,`package_name`,`config_version`,`data`,`create_time`,`update_time`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final Rule entity) {
                // Placeholder indexes follow the column list in the query: 1 is id, 2 is app_name,
                // and so on up to 7 for update_time.
                statement.bindLong(1, entity.getId());
                // A null field is bound as SQL NULL; the table declares every one of these columns
                // NOT NULL, so such an insert is rejected.
                if (entity.getApp_name() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getApp_name());
                }
                if (entity.getPackage_name() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getPackage_name());
                }
                if (entity.getConfig_version() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getConfig_version());
                }
                if (entity.getData() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getData());
                }
                if (entity.getCreate_time() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.getCreate_time());
                }
                if (entity.getUpdate_time() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getUpdate_time());
                }
            }
        };
        this.__deletionAdapterOfRule = new EntityDeletionOrUpdateAdapter<Rule>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `rule` WHERE `id` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final Rule entity) {
                statement.bindLong(1, entity.getId());
            }
        };
        this.__preparedStmtOfUpdateRule = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Placeholders follow SQL order: the four SET values come first, then package_name
                // and config_version from the WHERE clause. This differs from the order of
                // updateRule's parameters.
                final String _query = "update rule set app_name = ?, data = ?, create_time = ?, update_time = ? where package_name = ? and config_version = ?";
                return _query;
            }
        };
    }

    @Override
    public Object addRule(final Rule rule, final Continuation<? super Long> $completion) {
        // true sends the callable down Room's transactional path. The returned Object follows the
        // Kotlin Continuation convention: it is either the result or a suspension marker.
        return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // The insert must be marked successful before endTransaction, or it is rolled
                // back; that rollback is what happens when insertAndReturnId throws. On success
                // the result is the new row id.
                __db.beginTransaction();
                try {
                    final long _result = __insertionAdapterOfRule.insertAndReturnId(rule);
                    __db.setTransactionSuccessful();
                    return _result;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object deleteRules(final Rule[] rule, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    __deletionAdapterOfRule.handleMultiple(rule);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    /**
     * Rewrites app_name, data and both times on every row whose package_name and config_version
     * match, and returns the number of rows changed; 0 means nothing matched. The table has no
     * unique index on that pair, so several rows can change at once.
     */
    @Override
    public Object updateRule(final String appName, final String packageName,
            final String configVersion, final String data, final String createTime,
            final String updateTime, final Continuation<? super Integer> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // Hands out the shared compiled statement; the finally block below releases it
                // after the transaction ends, even when execution fails.
                final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateRule.acquire();
                int _argIndex = 1;
                if (appName == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindString(_argIndex, appName);
                }
                _argIndex = 2;
                if (data == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindString(_argIndex, data);
                }
                _argIndex = 3;
                if (createTime == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindString(_argIndex, createTime);
                }
                _argIndex = 4;
                if (updateTime == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindString(_argIndex, updateTime);
                }
                _argIndex = 5;
                // A null packageName or configVersion binds NULL, and `= NULL` is never true in
                // SQL, so the update then matches no row and returns 0.
                if (packageName == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindString(_argIndex, packageName);
                }
                _argIndex = 6;
                if (configVersion == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindString(_argIndex, configVersion);
                }
                // Binding happens before the transaction begins; only the execution runs inside
                // it.
                __db.beginTransaction();
                try {
                    final Integer _result = _stmt.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                    return _result;
                } finally {
                    __db.endTransaction();
                    __preparedStmtOfUpdateRule.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object getCount(final Continuation<? super Integer> $completion) {
        final String _sql = "select count(*) from rule";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // false selects the non-transactional path. The query object acquired above is captured
        // and released inside the callable, so it cannot be reused once the callable finishes.
        return CoroutinesRoom.execute(__db, false, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final Integer _result;
                    // count(*) always yields exactly one non-null row, so the result is the count,
                    // or 0 for an empty table. The null branches only guard against a missing or
                    // null value.
                    if (_cursor.moveToFirst()) {
                        if (_cursor.isNull(0)) {
                            _result = null;
                        } else {
                            _result = _cursor.getInt(0);
                        }
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object getPackageVersions(final String pkg, final Continuation<? super List<String>> $completion) {
        final String _sql = "select config_version from rule where package_name = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null pkg binds NULL, and `package_name = NULL` matches nothing, so the list is then
        // empty.
        if (pkg == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, pkg);
        }
        return CoroutinesRoom.execute(__db, false, new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // The cursor's row count presizes the list.
                    final List<String> _result = new ArrayList<String>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final String _item;
                        // No null check is made here; config_version is declared NOT NULL, so each
                        // row holds text.
                        _item = _cursor.getString(0);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object getRecentRule(final String pkg, final Continuation<? super Rule> $completion) {
        // config_version is TEXT, so the sort compares characters, not numbers. For versions "9"
        // and "10", "9" sorts higher and is the one returned.
        final String _sql = "select * from rule where package_name = ? order by config_version desc";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (pkg == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, pkg);
        }
        return CoroutinesRoom.execute(__db, false, new Callable<Rule>() {
            @Override
            public Rule call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Column positions are looked up by name because `select *` fixes no order. A
                    // missing column makes getColumnIndexOrThrow throw rather than read the wrong
                    // field.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "app_name");
                    final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
                    final int _cursorIndexOfConfigVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "config_version");
                    final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
                    final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
                    final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
                    final Rule _result;
                    // Only the first row of the sorted result is mapped; any further rows are
                    // ignored.
                    if (_cursor.moveToFirst()) {
                        final long _tmpId;
                        // id is read without a null check because it is the integer primary key.
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final String _tmpApp_name;
                        if (_cursor.isNull(_cursorIndexOfAppName)) {
                            _tmpApp_name = null;
                        } else {
                            _tmpApp_name = _cursor.getString(_cursorIndexOfAppName);
                        }
                        final String _tmpPackage_name;
                        if (_cursor.isNull(_cursorIndexOfPackageName)) {
                            _tmpPackage_name = null;
                        } else {
                            _tmpPackage_name = _cursor.getString(_cursorIndexOfPackageName);
                        }
                        final String _tmpConfig_version;
                        if (_cursor.isNull(_cursorIndexOfConfigVersion)) {
                            _tmpConfig_version = null;
                        } else {
                            _tmpConfig_version = _cursor.getString(_cursorIndexOfConfigVersion);
                        }
                        final String _tmpData;
                        if (_cursor.isNull(_cursorIndexOfData)) {
                            _tmpData = null;
                        } else {
                            _tmpData = _cursor.getString(_cursorIndexOfData);
                        }
                        final String _tmpCreate_time;
                        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
                            _tmpCreate_time = null;
                        } else {
                            _tmpCreate_time = _cursor.getString(_cursorIndexOfCreateTime);
                        }
                        final String _tmpUpdate_time;
                        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
                            _tmpUpdate_time = null;
                        } else {
                            _tmpUpdate_time = _cursor.getString(_cursorIndexOfUpdateTime);
                        }
                        // Arguments must follow the Rule constructor's order: id, app name,
                        // package name, config version, data, create time, update time.
                        _result = new Rule(_tmpId,_tmpApp_name,_tmpPackage_name,_tmpConfig_version,_tmpData,_tmpCreate_time,_tmpUpdate_time);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object getRule(final String pkg, final String ver,
            final Continuation<? super Rule> $completion) {
        final String _sql = "select * from rule where package_name = ? and config_version = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (pkg == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, pkg);
        }
        _argIndex = 2;
        // As with pkg, a null ver binds NULL and matches no row, which gives a null result.
        if (ver == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, ver);
        }
        return CoroutinesRoom.execute(__db, false, new Callable<Rule>() {
            @Override
            public Rule call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfAppName = CursorUtil.getColumnIndexOrThrow(_cursor, "app_name");
                    final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
                    final int _cursorIndexOfConfigVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "config_version");
                    final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
                    final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
                    final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
                    final Rule _result;
                    // moveToFirst is false on an empty result, and that leads to the null return.
                    if (_cursor.moveToFirst()) {
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final String _tmpApp_name;
                        if (_cursor.isNull(_cursorIndexOfAppName)) {
                            _tmpApp_name = null;
                        } else {
                            _tmpApp_name = _cursor.getString(_cursorIndexOfAppName);
                        }
                        final String _tmpPackage_name;
                        if (_cursor.isNull(_cursorIndexOfPackageName)) {
                            _tmpPackage_name = null;
                        } else {
                            _tmpPackage_name = _cursor.getString(_cursorIndexOfPackageName);
                        }
                        final String _tmpConfig_version;
                        if (_cursor.isNull(_cursorIndexOfConfigVersion)) {
                            _tmpConfig_version = null;
                        } else {
                            _tmpConfig_version = _cursor.getString(_cursorIndexOfConfigVersion);
                        }
                        final String _tmpData;
                        if (_cursor.isNull(_cursorIndexOfData)) {
                            _tmpData = null;
                        } else {
                            _tmpData = _cursor.getString(_cursorIndexOfData);
                        }
                        final String _tmpCreate_time;
                        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
                            _tmpCreate_time = null;
                        } else {
                            _tmpCreate_time = _cursor.getString(_cursorIndexOfCreateTime);
                        }
                        final String _tmpUpdate_time;
                        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
                            _tmpUpdate_time = null;
                        } else {
                            _tmpUpdate_time = _cursor.getString(_cursorIndexOfUpdateTime);
                        }
                        _result = new Rule(_tmpId,_tmpApp_name,_tmpPackage_name,_tmpConfig_version,_tmpData,_tmpCreate_time,_tmpUpdate_time);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // The cursor is closed first and then the RoomSQLiteQuery is released back to
                    // its shared pool; both steps run even when mapping throws.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }
}

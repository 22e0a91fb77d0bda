/*
 * Stores network agent config rows in the Room table observe_agent_config_data and reads them
 * back. insert upserts one NetConfigEntity through a prepared insertion adapter inside a
 * transaction and delivers the new row id. queryConfig binds four lookup keys, runs the select off
 * the caller, and rebuilds at most one entity from the cursor. Both methods hand their work to
 * CoroutinesRoom.execute with a Continuation, so callers suspend until the database work finishes.
 * The shared database field drives both methods, and the adapter's column list and bind order have
 * to match each other.
 */
package config;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

/**
 * Room DAO implementation of NetConfigDao. The only state is the database and the adapter, so one
 * instance can serve repeated inserts and queries.
 */
public final class AgentConfigDaoImpl implements NetConfigDao {

    /**
     * Database that every statement and transaction in this class runs against.
     */
    public final RoomDatabase database;

    /**
     * Upsert helper whose SQL text and bind indexes below must stay in step, column by column.
     */
    public final EntityInsertionAdapter<NetConfigEntity> insertionAdapter;

    public AgentConfigDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<NetConfigEntity>(database) {

            @Override
            public String createQuery() {
                // INSERT OR REPLACE overwrites a conflicting row instead of failing. nullif(?, 0)
                // stores a bound 0 in id as NULL and stores any other value as given.
                return "INSERT OR REPLACE INTO `observe_agent_config_data` (`activity_name`,`scene`,`config_version`,`package_name`,`content`,`update_time_millis`,`id`) VALUES (?,?,?,?,?,?,nullif(?, 0))";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, NetConfigEntity entity) {
                if (entity.getActivityName() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getActivityName());
                }
                if (entity.getScene() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getScene());
                }
                if (entity.getConfigVersion() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getConfigVersion());
                }
                if (entity.getPackageName() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getPackageName());
                }
                if (entity.getContent() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getContent());
                }
                // The two long values need no null check. Index 7 fills the id column from
                // getSyncTime, and a 0 there turns into NULL through the nullif in the SQL.
                statement.bindLong(6, entity.getUpdateTimeMillis());
                statement.bindLong(7, entity.getSyncTime());
            }
        };
    }

    /**
     * No type converters are needed, because every column maps directly to a String or a long.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public Object insert(final NetConfigEntity entity,
            Continuation<? super Long> arg1) {
        // inTransaction is true, so the Callable runs as a write and the caller suspends until it
        // returns. The value passed to the continuation is the row id from insertAndReturnId.
        return CoroutinesRoom.execute(database, true, new Callable<Long>() {

            @Override
            public Long call() {
                // setTransactionSuccessful must run before endTransaction, or the insert is rolled
                // back. If insertAndReturnId throws, the finally block ends the transaction
                // without that mark, so nothing is kept.
                database.beginTransaction();
                try {
                    Long result = insertionAdapter.insertAndReturnId(entity);
                    database.setTransactionSuccessful();
                    return result;
                } finally {
                    database.endTransaction();
                }
            }
        }, arg1);
    }

    @Override
    public Object queryConfig(final String scene, final String packageName,
            final String activityName, final String version,
            Continuation<? super NetConfigEntity> continuation) {
        // Binds scene, packageName, activityName and version to parameters 1 to 4 in that order. A
        // null argument is bound as NULL. Because NULL = NULL is not true in SQL, any null key
        // matches no row and the result is null.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM observe_agent_config_data WHERE scene = ? AND package_name = ? AND activity_name = ? AND config_version = ? LIMIT 1", 4);
        int index = 1;
        if (scene == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, scene);
        }
        index = 2;
        if (packageName == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, packageName);
        }
        index = 3;
        if (activityName == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, activityName);
        }
        index = 4;
        if (version == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, version);
        }

        // The signal lets a cancelled coroutine abort the running query. The statement is released
        // inside the Callable, not here, because it must stay bound until the query has run.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(database, false, _cancellationSignal,
                new Callable<NetConfigEntity>() {
                    @Override
                    public NetConfigEntity call() {
                        final Cursor _cursor = DBUtil.query(database, statement,
                                false, null);
                        try {
                            // Columns are looked up by name, so the order of SELECT * does not
                            // matter. A missing column throws instead of reading the wrong value.
                            final int _cursorIndexOfActivityName = CursorUtil.getColumnIndexOrThrow(
                                    _cursor, "activity_name");
                            final int _cursorIndexOfScene = CursorUtil.getColumnIndexOrThrow(_cursor,
                                    "scene");
                            final int _cursorIndexOfConfigVersion = CursorUtil.getColumnIndexOrThrow(
                                    _cursor, "config_version");
                            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(
                                    _cursor, "package_name");
                            final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor,
                                    "content");
                            final int _cursorIndexOfUpdateTimeMillis = CursorUtil.getColumnIndexOrThrow(
                                    _cursor, "update_time_millis");
                            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                            final NetConfigEntity _result;
                            // Only the first row is read, and LIMIT 1 allows no more. An empty
                            // cursor yields null for the continuation.
                            if (_cursor.moveToFirst()) {
                                final String _tmpActivityName;
                                if (_cursor.isNull(_cursorIndexOfActivityName)) {
                                    _tmpActivityName = null;
                                } else {
                                    _tmpActivityName = _cursor.getString(
                                            _cursorIndexOfActivityName);
                                }
                                final String _tmpScene;
                                if (_cursor.isNull(_cursorIndexOfScene)) {
                                    _tmpScene = null;
                                } else {
                                    _tmpScene = _cursor.getString(
                                            _cursorIndexOfScene);
                                }
                                final String _tmpConfigVersion;
                                if (_cursor.isNull(_cursorIndexOfConfigVersion)) {
                                    _tmpConfigVersion = null;
                                } else {
                                    _tmpConfigVersion = _cursor.getString(
                                            _cursorIndexOfConfigVersion);
                                }
                                final String _tmpPackageName;
                                if (_cursor.isNull(_cursorIndexOfPackageName)) {
                                    _tmpPackageName = null;
                                } else {
                                    _tmpPackageName = _cursor.getString(
                                            _cursorIndexOfPackageName);
                                }
                                final String _tmpContent;
                                if (_cursor.isNull(_cursorIndexOfContent)) {
                                    _tmpContent = null;
                                } else {
                                    _tmpContent = _cursor.getString(
                                            _cursorIndexOfContent);
                                }
                                final long _tmpUpdateTimeMillis = _cursor.getLong(
                                        _cursorIndexOfUpdateTimeMillis);
                                _result = new NetConfigEntity(_tmpActivityName,
                                        _tmpScene, _tmpConfigVersion,
                                        _tmpPackageName, _tmpContent,
                                        _tmpUpdateTimeMillis);
                                // The constructor takes no id. The stored id is read back and
                                // passed to setSyncTime, mirroring insert, which writes
                                // getSyncTime into the id column.
                                final long _tmpId;
                                _tmpId = _cursor.getLong(_cursorIndexOfId);
                                _result.setSyncTime(_tmpId);
                            } else {
                                _result = null;
                            }
                            return _result;
                        } finally {
                            // The cursor is closed and the pooled query released in finally, so a
                            // throwing column lookup leaks neither. The statement must not be used
                            // after release.
                            _cursor.close();
                            statement.release();
                        }
                    }
                }, continuation);
    }
}

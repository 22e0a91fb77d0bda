package storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * 一个窗口的 Trace 数据库（[path] 为绝对路径），每条记录一行
 */
class DbOpenHelper(context: Context, path: String) : SQLiteOpenHelper(context, path, null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE (trace_id TEXT NOT NULL, span_tag TEXT NOT NULL, span_seq INTEGER NOT NULL," +
                " parent_tag TEXT, parent_seq INTEGER, span_name TEXT, start_time INTEGER, end_time INTEGER," +
                " status INTEGER, info TEXT, has_error INTEGER, status_code INTEGER, record_type INTEGER," +
                " span_type INTEGER, tags TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        const val TABLE = "trace_records"
    }
}

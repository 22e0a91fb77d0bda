package storage

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import com.oplus.utrace.lib.UTraceRecordV2
import logutil.LogFacade
import org.json.JSONObject

/**
 * 批量写入记录：攒满 [batchSize] 条立即写入，否则在 [flushDelayMillis] 后写入；
 * 所有方法都在 [looper] 的线程上调用
 */
class DbRecordWriter(
    private var db: SQLiteDatabase,
    looper: Looper,
    private val flushDelayMillis: Long,
    private val batchSize: Int
) {
    private val handler = Handler(looper)
    private val pending = ArrayList<UTraceRecordV2>()
    private val flushTask = Runnable { flush() }

    fun write(record: UTraceRecordV2) {
        pending += record
        if (pending.size >= batchSize) {
            flush()
        } else if (!handler.hasCallbacks(flushTask)) {
            handler.postDelayed(flushTask, flushDelayMillis)
        }
    }

    /** 写完待写记录后改用新的数据库 */
    fun replaceDatabase(database: SQLiteDatabase) {
        flush()
        db = database
    }

    /** 写完待写记录；之后可用 [replaceDatabase] 继续写入 */
    fun stop() {
        flush()
    }

    private fun flush() {
        handler.removeCallbacks(flushTask)
        if (pending.isEmpty()) return
        runCatching {
            db.beginTransaction()
            try {
                pending.forEach { db.insertOrThrow(DbOpenHelper.TABLE, null, it.toValues()) }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }.onFailure {
            LogFacade.errorWithThrowable("UTrace.Sdk.Writer", "flush() ${pending.size} records lost", it)
        }
        pending.clear()
    }

    private fun UTraceRecordV2.toValues() = ContentValues().apply {
        put("trace_id", traceID)
        put("span_tag", current.tag)
        put("span_seq", current.seqId)
        put("parent_tag", parent?.tag)
        put("parent_seq", parent?.seqId)
        put("span_name", spanName)
        put("start_time", startTime)
        put("end_time", endTime)
        put("status", status)
        put("info", info)
        put("has_error", hasError)
        put("status_code", statusCode)
        put("record_type", recordType)
        put("span_type", spanType)
        put("tags", JSONObject(tags).toString())
    }
}

package telnevel

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement
import com.coloros.commons.repository.db.dao.TelneVelBeanEntity

/**
 * Room implementation of [TelneVelDao], written by hand in place of the annotation processor's;
 * its SQL is the DAO's own.
 */
class TelneVelDao_Impl(private val db: RoomDatabase) : TelneVelDao {

    private val insertion = object : EntityInsertionAdapter<TelneVelBeanEntity>(db) {
        override fun createQuery() = "INSERT OR REPLACE INTO `${TelneVelBeanEntity.DB_TABLE_NAME}` " +
            "(`touchType`,`sceneName`,`appName`,`pageName`,`pageControlName`,`viewId`,`type`,`ext`,`channel`,`id`) " +
            "VALUES (?,?,?,?,?,?,?,?,?,nullif(?, 0))"

        override fun bind(statement: SupportSQLiteStatement, entity: TelneVelBeanEntity) {
            statement.bindLong(1, entity.touchType.toLong())
            bindText(statement, 2, entity.scene)
            bindText(statement, 3, entity.appName)
            bindText(statement, 4, entity.pageName)
            bindText(statement, 5, entity.pageControlName)
            bindText(statement, 6, entity.viewId)
            statement.bindLong(7, entity.type.toLong())
            bindText(statement, 8, entity.ext)
            bindText(statement, 9, entity.channel)
            statement.bindLong(10, entity.id.toLong())
        }
    }

    private val deleteAll = object : SharedSQLiteStatement(db) {
        override fun createQuery() = "DELETE FROM " + TelneVelBeanEntity.DB_TABLE_NAME
    }

    // Gson may leave a non-null Kotlin field null; it then fails the column's NOT NULL
    private fun bindText(statement: SupportSQLiteStatement, index: Int, value: String?) {
        if (value == null) statement.bindNull(index) else statement.bindString(index, value)
    }

    override fun saveRules(telneVelInfoEntity: List<TelneVelBeanEntity?>?) {
        db.assertNotSuspendingTransaction()
        db.beginTransaction()
        try {
            insertion.insert(telneVelInfoEntity.orEmpty().filterNotNull())
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override fun getRulesByScene(sceneName: String): List<TelneVelBeanEntity>? {
        val query = RoomSQLiteQuery.acquire(
            "SELECT * FROM " + TelneVelBeanEntity.DB_TABLE_NAME + " Where sceneName = ?", 1
        )
        query.bindString(1, sceneName)
        db.assertNotSuspendingTransaction()
        val cursor = query(db, query, false, null)
        try {
            val column = { name: String -> getColumnIndexOrThrow(cursor, name) }
            val touchType = column("touchType")
            val scene = column("sceneName")
            val appName = column("appName")
            val pageName = column("pageName")
            val pageControlName = column("pageControlName")
            val viewId = column("viewId")
            val type = column("type")
            val ext = column("ext")
            val channel = column("channel")
            val id = column("id")
            val result = ArrayList<TelneVelBeanEntity>(cursor.count)
            while (cursor.moveToNext()) {
                result.add(
                    TelneVelBeanEntity(
                        cursor.getInt(touchType), cursor.getString(scene), cursor.getString(appName),
                        cursor.getString(pageName), cursor.getString(pageControlName), cursor.getString(viewId),
                        cursor.getInt(type), cursor.getString(ext), cursor.getString(channel)
                    ).also { it.id = cursor.getInt(id) }
                )
            }
            return result
        } finally {
            cursor.close()
            query.release()
        }
    }

    override fun clearAll() {
        db.assertNotSuspendingTransaction()
        val statement = deleteAll.acquire()
        try {
            db.beginTransaction()
            try {
                statement.executeUpdateDelete()
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } finally {
            deleteAll.release(statement)
        }
    }
}

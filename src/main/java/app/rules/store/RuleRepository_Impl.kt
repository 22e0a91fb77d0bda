package app.rules.store

import androidx.room.CoroutinesRoom
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement
import app.prisavan.rule.PageRule
import app.prisavan.rule.RuleConfig
import app.rule.RuleListConverter
import java.util.concurrent.Callable

/**
 * Room implementation of [RuleRepository], written by hand in place of the annotation processor's;
 * its SQL is the DAO's own, pageRules stored through [RuleListConverter].
 */
class RuleRepository_Impl(private val db: RoomDatabase) : RuleRepository {
    private val converter = RuleListConverter()

    private val insertion = object : EntityInsertionAdapter<RuleConfig>(db) {
        override fun createQuery() = "INSERT OR REPLACE INTO `rule_config` (`id`,`appName`,`packageName`," +
            "`configVersion`,`activityName`,`pageRules`,`createTime`,`updateTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

        override fun bind(statement: SupportSQLiteStatement, entity: RuleConfig) {
            statement.bindLong(1, entity.id)
            listOf(
                entity.appName, entity.packageName, entity.configVersion, entity.activityName,
                converter.fromList(entity.pageRules), entity.createTime, entity.updateTime
            ).forEachIndexed { index, value -> bindText(statement, index + 2, value) }
        }
    }

    private val update = object : SharedSQLiteStatement(db) {
        override fun createQuery() = "UPDATE rule_config SET configVersion = ?, pageRules = ?, updateTime = ? " +
            "WHERE packageName = ? AND activityName = ? AND configVersion = ?"
    }

    // Gson may leave a non-null Kotlin field null; it then fails the column's NOT NULL
    private fun bindText(statement: SupportSQLiteStatement, index: Int, value: String?) {
        if (value == null) statement.bindNull(index) else statement.bindString(index, value)
    }

    override suspend fun insertRule(rule: RuleConfig): Long = CoroutinesRoom.execute(db, true, Callable {
        db.beginTransaction()
        try {
            insertion.insertAndReturnId(rule).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    })

    override suspend fun queryRuleForApp(packageName: String, activityName: String, appVersion: String): RuleConfig? =
        select(
            "SELECT * FROM rule_config WHERE packageName = ? AND activityName = ? " +
                "AND configVersion LIKE '%' || ? || '%' LIMIT 1",
            packageName, activityName, appVersion
        ).firstOrNull()

    override suspend fun queryRules(packageName: String, activityName: String): List<RuleConfig>? =
        select("SELECT * FROM rule_config WHERE packageName = ? AND activityName = ?", packageName, activityName)

    override suspend fun saveRule(
        packageName: String,
        activityName: String,
        configVersion: String,
        pageRules: List<PageRule>,
        updateTime: String,
        appVersion: String
    ): Int = CoroutinesRoom.execute(db, true, Callable {
        val statement = update.acquire()
        listOf(configVersion, converter.fromList(pageRules), updateTime, packageName, activityName, appVersion)
            .forEachIndexed { index, value -> statement.bindString(index + 1, value) }
        try {
            db.beginTransaction()
            try {
                statement.executeUpdateDelete().also { db.setTransactionSuccessful() }
            } finally {
                db.endTransaction()
            }
        } finally {
            update.release(statement)
        }
    })

    private suspend fun select(sql: String, vararg args: String): List<RuleConfig> {
        val statement = RoomSQLiteQuery.acquire(sql, args.size)
        args.forEachIndexed { index, value -> statement.bindString(index + 1, value) }
        return CoroutinesRoom.execute(db, false, Callable {
            val cursor = query(db, statement, false, null)
            try {
                val column = { name: String -> getColumnIndexOrThrow(cursor, name) }
                val id = column("id")
                val text = listOf("appName", "packageName", "configVersion", "activityName", "pageRules",
                    "createTime", "updateTime").map(column)
                val result = ArrayList<RuleConfig>(cursor.count)
                while (cursor.moveToNext()) {
                    val value = { index: Int -> cursor.getString(text[index]) }
                    result.add(
                        RuleConfig(
                            cursor.getLong(id), value(0), value(1), value(2), value(3),
                            converter.fromString(value(4)), value(5), value(6)
                        )
                    )
                }
                result
            } finally {
                cursor.close()
                statement.release()
            }
        })
    }
}

package com.oplus.gleanerservice.prisavan.framework.ability.extract.rule.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import app.prisavan.rule.RuleConfig
import app.rule.RuleListConverter
import com.coloros.commons.BaseApplication
import app.rules.store.RuleRepository

/**
 * 规则配置数据库
 */
// RuleConfigDatabase_Impl is its hand-written implementation
@Database(entities = [RuleConfig::class], version = 1, exportSchema = false)
@TypeConverters(RuleListConverter::class)
abstract class RuleConfigDatabase : RoomDatabase() {
    /**
     * Built once on first getDao call and reused for the life of this database instance.
     */
    // its JVM getter would clash with getDao()
    @get:JvmName("lazyDao")
    private val dao: RuleRepository by lazy {
        createDao()
    }

    /**
     * 创建dao
     */
    abstract fun createDao(): RuleRepository

    fun getDao(): RuleRepository {
        return dao
    }

    companion object {
        @Volatile
        private var instance: RuleConfigDatabase? = null

        private fun buildDatabase(): RuleConfigDatabase {
            val appCtx = BaseApplication.getAppContext()
            return Room.databaseBuilder(
                appCtx,
                RuleConfigDatabase::class.java,
                "fm_rule.db"
            ).build()
        }

        /**
         * 获取实例
         */
        fun getInstance(): RuleConfigDatabase {
            // The volatile read skips the lock once built; the second check inside synchronized
            // stops two threads from each building a database.
            return instance ?: synchronized(this) {
                instance ?: buildDatabase().also { instance = it }
            }
        }
    }
}

/*
 * Provides one process-wide Room database for locally saved rules, giving access through
 * NetConfigDao. getDatabase builds it lazily from the application context. Double-checked locking
 * on the volatile INSTANCE makes concurrent first callers share a single build.
 */
package com.oplus.ixvitor.utils.network.h5parse

import androidx.room.Room
import androidx.room.RoomDatabase
import com.coloros.commons.BaseApplication
import config.NetConfigDao

/**
 * 本地rule保存支撑类
 */
abstract class ObserveConfigDatabase : RoomDatabase() {
    abstract fun getObserveConfigDao(): NetConfigDao

    companion object {
        private const val DATABASE_NAME = "ixvitor_h5parse.db"

        @Volatile private var INSTANCE: ObserveConfigDatabase? = null

        private fun createDatabase(): ObserveConfigDatabase {
            return Room.databaseBuilder(
                BaseApplication.getAppContext(),
                ObserveConfigDatabase::class.java,
                DATABASE_NAME
            ).build()
        }

        internal fun getDatabase(): ObserveConfigDatabase {
            return INSTANCE ?: synchronized(this) {
                // The second check inside the lock stops a caller who waited on the lock from
                // building a second database.
                INSTANCE ?: createDatabase().also {
                    INSTANCE = it
                }
            }
        }
    }

}

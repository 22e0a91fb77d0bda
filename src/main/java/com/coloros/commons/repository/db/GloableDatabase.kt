/*
 * Declares the Room database over the scene_rule table and hands out one shared instance, built
 * from the application context, whose DAO comes from getDao.
 */
package com.coloros.commons.repository.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.coloros.commons.BaseApplication

import com.coloros.commons.repository.db.dao.TelneVelBeanEntity
import telnevel.TelneVelDao

// GloableDatabase_Impl is its hand-written implementation
@Database(entities = [TelneVelBeanEntity::class], version = 1, exportSchema = false)
abstract class GloableDatabase : RoomDatabase() {
    companion object {
        /**
         * Built eagerly when the companion first loads, so the application context must already be
         * set by then; a null context fails at the !! inside buildDatabase.
         */
        private val instance: GloableDatabase = buildDatabase()
        fun getInstance(): GloableDatabase {
            return instance
        }

        fun buildDatabase(): GloableDatabase {
            val context = BaseApplication.getCurrentContext()
            return Room
            .databaseBuilder(context!!, GloableDatabase::class.java, "prisavan.db")
            .build()
        }
    }

    abstract fun getDao(): TelneVelDao
}

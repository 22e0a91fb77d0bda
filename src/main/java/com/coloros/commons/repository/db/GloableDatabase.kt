package com.coloros.commons.repository.db

import androidx.room.Room
import androidx.room.RoomDatabase

import com.coloros.commons.BaseApplication

import telnevel.TelneVelDao

abstract class GloableDatabase : RoomDatabase() {
    companion object {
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

/*
 * Owns the one process-wide Room database for rules and, before opening it, may overwrite its file
 * with a copy bundled in the app assets. On first construction the DB_VERSION integer from
 * application metadata is compared with the version stored in shared preferences. Only when the
 * metadata value is higher is the asset copied. Only after a full copy is the stored version
 * raised. Room opens the file last, so the copy finishes before any DAO use.
 */
package com.oplus.smartanalysis.rule.db

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Log

import androidx.room.Room

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class RuleDatabaseManager private constructor(ctx: Context) {
    companion object {
        private val TAG = RuleDatabaseManager::class.java.simpleName
        private const val DB_NAME = "rule.db"
        private const val SP_DB_VERSION = "SP_DB_VERSION"
        private const val SP_DB_VERSION_KEY = "SP_DB_VERSION_KEY"
        private const val DEFAULT_DB_ASSETS_PATH = "rule_default.db"

        /**
         * Created by the synchronized get, so the first caller's context drives both the copy and
         * the Room build.
         */
        private var instance: RuleDatabaseManager? = null

        @Synchronized
        fun get(ctx: Context): RuleDatabaseManager {
            if (instance == null) {
                instance = RuleDatabaseManager(ctx)
            }

            return instance!!
        }
    }

    private lateinit var db: RuleDatabase
    private var mDBVersionInMetaData: Int = 0

    /**
     * Returns true only when the asset was read to its end with no IOException. The destination is
     * opened, and so truncated, before reading starts.
     */
    private fun copyDbFile(ctx: Context?, destDBFile: String): Boolean {
        if (destDBFile.isEmpty()) return false
        var defaultDB: InputStream? = ctx?.applicationContext?.assets?.open(DEFAULT_DB_ASSETS_PATH)
        val prepDb: OutputStream = FileOutputStream(destDBFile)

        var needRenameFlag = false

        // read DEFAULT_DB_ASSETS_PATH
        try {
            val buffer = ByteArray(1024)
            var length: Int
            do {
                // read returns -1 at end of stream, which breaks the loop.
                length = defaultDB!!.read(buffer)
                if (length > 0) {
                    prepDb.write(buffer, 0, length)
                } else {
                    break
                }
            } while (true)
            needRenameFlag = true
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                defaultDB?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                prepDb.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return needRenameFlag
    }


    private fun getSPDbVersion(ctx: Context): Int =
        ctx.getSharedPreferences(SP_DB_VERSION, Context.MODE_PRIVATE).getInt(SP_DB_VERSION_KEY, 0)

    private fun setSPDbVersion(ctx: Context, version: Int) {
        val editor = ctx.getSharedPreferences(SP_DB_VERSION, Context.MODE_PRIVATE).edit()
        editor.putInt(SP_DB_VERSION_KEY, version)
        editor.apply()
    }

    init {
        val pi: ApplicationInfo =
            ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
        // A missing key gives 0, which is never above the stored version, so no copy is made.
        mDBVersionInMetaData = pi.metaData.getInt("DB_VERSION", 0)

        val spDBVersion = getSPDbVersion(ctx)
        if (mDBVersionInMetaData > spDBVersion) {
            Log.i(TAG, "SP_DB_VERSION: $spDBVersion, METADATA_DB_VERSION: $mDBVersionInMetaData")
            // upgrade
            val destDBFile = ctx.getDatabasePath(DB_NAME).absolutePath ?: ""
            val needRenameFlag = copyDbFile(ctx, destDBFile)

            // modify spDBVersion
            if (needRenameFlag) {
                // The WAL and shared-memory side files belong to the replaced database file.
                File("$destDBFile-wal").delete()
                File("$destDBFile-shm").delete()
                // Storing the version only after a full copy means a failed copy is tried again on
                // the next construction.
                setSPDbVersion(ctx, mDBVersionInMetaData)
                val newSPDBVersion = getSPDbVersion(ctx)
                Log.i(TAG, "new SP_DB_VERSION: $newSPDBVersion")
            }
        }

        db = Room.databaseBuilder(
            ctx.applicationContext,
            RuleDatabase::class.java,
            DB_NAME
        ).build()
    }


    fun closeDB() {
        db.close()
    }

    fun getDao() = db.ruleDao
}

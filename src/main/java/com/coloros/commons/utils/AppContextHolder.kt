package com.coloros.commons.utils

import android.content.Context
import android.content.SharedPreferences
import com.coloros.commons.LogUtil

class AppContextHolder {
    companion object PrefUtil {
        /**
         * Stays null until init is called; until then every getValue returns its defaultValue and
         * every setValue writes nothing.
         */
        private var appContext: Context? = null

        fun init(context: Context) {
            appContext = context
        }

        /**
         * return value of key in SharedPreference
         * @param key name
         * @param defaultValue return default if key not exists, type should be Int, Float, Long, Boolean, String
         * @param fileName xml file name, default is common
         */
        fun <T> getValue(key: String, defaultValue: T, fileName: String = "common"): T {
            appContext?.let {
                val sharedPreferences: SharedPreferences =
                    it.getSharedPreferences(fileName, Context.MODE_PRIVATE) ?: return defaultValue
                // The runtime type of defaultValue picks the getter, so a key stored with another
                // type throws ClassCastException, which is logged and yields defaultValue. Types
                // other than Int, Float, Long, Boolean and String always yield defaultValue, and a
                // null from getString falls back to it through the trailing elvis.
                return try {
                    when (defaultValue) {
                        is Int -> {
                            sharedPreferences.getInt(key, defaultValue)
                        }

                        is Float -> {
                            sharedPreferences.getFloat(key, defaultValue)
                        }

                        is Long -> {
                            sharedPreferences.getLong(key, defaultValue)
                        }

                        is Boolean -> {
                            sharedPreferences.getBoolean(key, defaultValue)
                        }

                        is String -> {
                            sharedPreferences.getString(key, defaultValue)
                        }

                        else -> defaultValue
                    }
                } catch (e: Exception) {
                    LogUtil.logErrorThrowable("PrefUtil", "getValue error: ", e)
                    defaultValue
                } as T? ?: defaultValue
            } ?: return defaultValue
        }

        /**
         * set value of key in SharedPreference
         * @param key name
         * @param value type should be Int, Float, Long, Boolean, String
         * @param commit If true, use sync mode commit, if false, use async mode apply
         * @param fileName xml file name, default is common
         */
        fun <T> setValue(key: String, value: T, commit: Boolean = false, fileName: String = "common") {
            appContext?.let {
                val sharedPreferences: SharedPreferences =
                    it.getSharedPreferences(fileName, Context.MODE_PRIVATE) ?: return
                val editor: SharedPreferences.Editor = sharedPreferences.edit()
                try {
                    // A null value or an unsupported type matches no branch, so nothing is put,
                    // yet the empty editor is still committed or applied below.
                    when (value) {
                        is Int -> {
                            editor.putInt(key, value)
                        }

                        is Float -> {
                            editor.putFloat(key, value)
                        }

                        is Long -> {
                            editor.putLong(key, value)
                        }

                        is Boolean -> {
                            editor.putBoolean(key, value)
                        }

                        is String -> {
                            editor.putString(key, value)
                        }
                    }
                } catch (e: Exception) {
                    LogUtil.logErrorThrowable("PrefUtil", "setValue", e)
                }
                // commit blocks until the write is done; apply returns at once and writes in the
                // background.
                if (commit) {
                    editor.commit()
                } else {
                    editor.apply()
                }
            }
        }
    }
}

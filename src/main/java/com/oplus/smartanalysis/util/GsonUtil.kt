/*
 * Gson wrappers that log and swallow exceptions: jsonToBean yields null and toJson yields an empty
 * string when Gson throws.
 */
package com.oplus.smartanalysis.util

import android.util.Log
import com.google.gson.Gson
import java.lang.reflect.Type

fun <T> String.jsonToBean(type: Type): T? {
    var ret: T? = null
    try {
        ret = Gson().fromJson(this, type)
    } catch (e: Exception) {
        Log.e("GsonUtil", "toJson $e")
    }
    return ret
}

fun Any.toJson(): String {
    var str = ""
    try {
        Gson().toJson(this).apply {
            str = this
        }
    } catch (e: Exception) {
        Log.e("GsonUtil", "toJson $e")
    }
    return str
}

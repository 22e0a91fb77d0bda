/*
 * Converts between JSON text and objects with Gson, logging and returning null instead of
 * throwing. Only toJson applies GsonExclusionStrategy, so JsonExclude fields are left out when
 * writing but still filled when parsing.
 */
package app.extension

import com.coloros.commons.LogUtil
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.json.JSONObject
import java.lang.reflect.Type

fun <T> String.jsonToBean(type: Type): T? {
    return try {
        Gson().fromJson(this, type)
    } catch (throwable: Throwable) {
        LogUtil.logErrorDetail("GsonExtension", "jsonToBean error, message: ${throwable.message}")
        null
    }
}

fun Any.toJson(): String? {
    return try {
        GsonBuilder()
            .setExclusionStrategies(GsonExclusionStrategy())
            .create()
            .toJson(this)
    } catch (throwable: Throwable) {
        LogUtil.logErrorThrowable("GsonExtension", "toJson, error", throwable)
        null
    }
}

fun Any.toJsonObject(): JSONObject? {
    // A receiver that serializes to something other than an object, such as a List giving "[1]",
    // makes JSONObject throw, and that is not caught here.
    return this.toJson()?.let { JSONObject(it) }
}

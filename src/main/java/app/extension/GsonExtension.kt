package app.extension

import com.coloros.commons.LogUtil
import j7.f_2
import j7.g_2
import org.json.JSONObject
import java.lang.reflect.Type

/**
 * Null signals any parse failure, so callers can't tell bad input apart.
 */
fun <T> String.jsonToBean(type: Type): T? {
    return try {
        f_2().l(this, type)
    } catch (throwable: Throwable) {
        LogUtil.logErrorDetail("GsonExtension", "jsonToBean error, message: ${throwable.message}")
        null
    }
}

fun Any.toJson(): String? {
    return try {
        g_2()
            .c(GsonExclusionStrategy())
            .b()
            .v(this)
    } catch (throwable: Throwable) {
        LogUtil.logErrorThrowable("GsonExtension", "toJson, error", throwable)
        null
    }
}

/**
 * Only values that serialize to a JSON object work; array or primitive output makes JSONObject
 * throw.
 */
fun Any.toJsonObject(): JSONObject? {
    return this.toJson()?.let { JSONObject(it) }
}

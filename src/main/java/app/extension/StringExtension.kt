package app.extension

import com.coloros.commons.LogUtil
import util.codec.Base64Utils

fun String.isHttpUrl(): Boolean {
    return Regex("^https?://.*").matches(this)
}

/**
 * Null if the first pass yields null or anything throws.
 */
fun String.toBase64Twice(): String? {
    return try {
        Base64Utils.encodeString(this)
            ?.let { Base64Utils.encodeToString(it) }
    } catch (throwable: Throwable) {
        LogUtil.logErrorThrowable("StringExtension", "toBase64Twice, error", throwable)
        null
    }
}

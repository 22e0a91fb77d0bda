/*
 * Holds string helpers for an http/https prefix check and a double Base64 round trip. Encoding
 * goes through Base64Utils and decoding through java.util.Base64, and both return null on failure.
 */
package app.extension

import com.coloros.commons.LogUtil
import util.codec.Base64Utils
import java.nio.charset.StandardCharsets
import java.util.Base64

fun String.isHttpUrl(): Boolean {
    return Regex("^https?://.*").matches(this)
}

fun String.toBase64Twice(): String? {
    return try {
        Base64Utils.encodeString(this)
            ?.let { Base64Utils.encodeToString(it) }
    } catch (throwable: Throwable) {
        LogUtil.logErrorThrowable("StringExtension", "toBase64Twice, error", throwable)
        null
    }
}

/**
 * The reverse of toBase64Twice. Null when the text is not Base64 twice over (log text mostly
 * isn't).
 */
fun String.decodeBase64Twice(): String? {
    return try {
        val decoder = Base64.getDecoder()
        // The outer layer is decoded first; invalid Base64 at either step throws, and the catch
        // below turns that into null.
        String(decoder.decode(decoder.decode(this)), StandardCharsets.UTF_8)
    } catch (throwable: Throwable) {
        LogUtil.logDebug("StringExtension", "decodeBase64Twice, not Base64: ${throwable.message}")
        null
    }
}

/*
 * Wraps the basic encoder of java.util.Base64. Any exception it throws is logged and turned into
 * null. encodeString first converts the text to UTF-8 bytes, and encodeToString reads the ASCII
 * Base64 output back as UTF-8 text.
 */
package util.codec

import com.coloros.commons.LogUtil
import java.nio.charset.StandardCharsets
import java.util.Base64

internal object Base64Utils {

    @JvmStatic
    fun encodeString(input: String): ByteArray? {
        return encodeBase64(input.toByteArray(StandardCharsets.UTF_8))
    }

    @JvmStatic
    fun encodeBase64(input: ByteArray): ByteArray? {
        return runCatching {
            Base64.getEncoder().encode(input)
        }.onFailure {
            LogUtil.logErrorThrowable(TAG, "encode, error", it)
        }.getOrNull()
    }

    @JvmStatic
    fun encodeToString(input: ByteArray): String? {
        return encodeBase64(input)?.let { String(it, StandardCharsets.UTF_8) }
    }

    private const val TAG = "Base64Utils"

}

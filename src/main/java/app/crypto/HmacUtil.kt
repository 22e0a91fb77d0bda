/*
 * Computes HMAC-SHA256 signatures of UTF-8 strings and renders them as lowercase hex.
 */
package app.crypto

import com.coloros.commons.LogUtil
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object HmacUtil {

    @JvmStatic
    fun toHex(bytes: ByteArray?): String {
        val sb = StringBuilder()
        if (bytes != null) {
            for (i in bytes.indices) {
                val s = Integer.toHexString(bytes[i].toInt() and 0xFF)
                // Pads one-digit values so each byte gives two characters, e.g. 0x0A becomes "0a"
                // rather than "a"; a null array yields an empty string.
                if (s.length == 1) {
                    sb.append(0)
                }
                sb.append(s)
            }
        }
        return sb.toString().lowercase(Locale.getDefault())
    }

    @JvmStatic
    fun hmacSha256(msg: String, secretKey: String): String {
        var ans: String
        try {
            val sha256HMAC = Mac.getInstance("HmacSHA256")
            sha256HMAC.init(SecretKeySpec(secretKey.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            ans = toHex(sha256HMAC.doFinal(msg.toByteArray(Charsets.UTF_8)))
        } catch (e: Exception) {
            ans = ""
            LogUtil.logErrorThrowable("CodeUtil", "hmacSHA256 caught exception", e)
        }
        return ans
    }
}

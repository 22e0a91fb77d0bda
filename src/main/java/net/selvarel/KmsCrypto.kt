/*
 * Encrypts and decrypts strings and byte arrays through a ServiceBasedKMS built from the given
 * public key for the production environment. Each method wraps its input in a stream, runs it
 * through newEngineTransCipher with mode 1 in the encrypting methods and 2 in decrypt, and drains
 * the result in 4096-byte chunks. Strings are handled as UTF-8; encrypt returns Base64 text and
 * decrypt expects that same Base64 text, while encryptBytes returns raw bytes with no encoding.
 * Every failure, including an unavailable KMS, is reported as null.
 */
package net.selvarel

import app.launch.ObserveLog
import com.andes.crypto.entity.ConfigureEntity
import com.andes.crypto.enums.EnvironmentType
import com.andes.crypto.scheme.ServiceBasedKMS
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64

class KmsCrypto(publicKey: String) {

    /**
     * Built on first access; a constructor failure is logged and the null result is cached by
     * lazy, so later calls return null without retrying construction.
     */
    private val kmsLazy: Lazy<ServiceBasedKMS?> = lazy {
        runCatching {
            ServiceBasedKMS(
                ConfigureEntity.newBuilder()
                    .setEnvironment(EnvironmentType.PRODUCT)
                    .setPublicKey(publicKey)
                    .build()
            )
        }.onFailure { e ->
            ObserveLog.error("KMSCryptUtil", "ServiceBasedKMS exception = ${e.message}")
        }.getOrNull()
    }

    val kms: ServiceBasedKMS? get() = kmsLazy.value

    fun encrypt(data: String): String?{
        // Returns null at once when the KMS could not be built.
        val kms = kms ?: run {
            // The failure log is prepared but never invoked.
            val logFailure = { ObserveLog.error("KMSCryptUtil", "encrypt fail, serviceBasedKMS == null") }
            return null
        }
        return try {
            ByteArrayInputStream(data.toByteArray(Charsets.UTF_8)).use { inputStream ->
                val cipherStream = kms.newEngineTransCipher(1, null, inputStream, false)
                val buffer = ByteArray(4096)
                ByteArrayOutputStream().use { outputStream ->
                    var len: Int
                    // read returns -1 at end of stream and each pass copies only the len bytes
                    // actually read, so a 5000-byte cipher output is written as 4096 and then 904
                    // bytes.
                    while (cipherStream.read(buffer).also { len = it } != -1) {
                        outputStream.write(buffer, 0, len)
                    }
                    outputStream.flush()
                    val encryptedBytes = outputStream.toByteArray()
                    // Base64 turns the ciphertext into text, and decrypt reverses this step before
                    // deciphering.
                    val encodeBytes = Base64.getEncoder().encode(encryptedBytes)
                    String(encodeBytes, Charsets.UTF_8)
                }
            }
        } catch (e: Exception) {
            // Any exception from the cipher or the streams is logged and mapped to null, so
            // callers cannot tell failure kinds apart.
            ObserveLog.error("KMSCryptUtil", "JSONException: ${e.message}")
            null
        }
    }

    fun encryptBytes(byteArray: ByteArray): ByteArray?{
        val kms = kms ?: run {
            // The failure log is prepared but never invoked.
            val logFailure = { ObserveLog.error("KMSCryptUtil", "encrypt fail, serviceBasedKMS == null") }
            return null
        }
        return try {
            ByteArrayInputStream(byteArray).use { inputStream ->
                val cipherStream = kms.newEngineTransCipher(1, null, inputStream, false)
                val buffer = ByteArray(4096)
                ByteArrayOutputStream().use { outputStream ->
                    var len: Int
                    while (cipherStream.read(buffer).also { len = it } != -1) {
                        outputStream.write(buffer, 0, len)
                    }
                    outputStream.flush()
                    val encryptedBytes = outputStream.toByteArray()

                    // Unlike encrypt, the ciphertext is returned as raw bytes without Base64.
                    encryptedBytes
                }
            }
        } catch (e: Exception) {
            ObserveLog.error("KMSCryptUtil", "JSONException: ${e.message}")
            null
        }
    }

    fun decrypt(data: String): String?{
        val kms = kms ?: run {
            // The failure log is prepared but never invoked.
            val logFailure = { ObserveLog.error("KMSCryptUtil", "decrypt fail, serviceBasedKMS == null") }
            return null
        }
        return try {
            // Base64 decoding comes first; malformed input throws IllegalArgumentException, which
            // the catch turns into null.
            val encodeBytes = Base64.getDecoder().decode(data.toByteArray(Charsets.UTF_8))
            ByteArrayInputStream(encodeBytes).use { inputStream ->
                val cipherStream = kms.newEngineTransCipher(2, null, inputStream, false)
                val buffer = ByteArray(4096)
                ByteArrayOutputStream().use { outputStream ->
                    var len: Int
                    while (cipherStream.read(buffer).also { len = it } != -1) {
                        outputStream.write(buffer, 0, len)
                    }
                    outputStream.flush()
                    // Reads the plaintext as UTF-8, matching the encoding encrypt applies to its
                    // input.
                    outputStream.toString("UTF-8")
                }
            }
        } catch (e: Exception) {
            ObserveLog.error("KMSCryptUtil", "JSONException: ${e.message}")
            null
        }
    }

}

/*
 * Encrypts the JSON body of each POST to the rule server and decrypts the data field of each
 * response. A request body is AES-CTR encrypted with a random per-instance key, that key is sealed
 * with Tink hybrid encryption under PUBLIC_KEY, and both are sent as an EncryptEntry JSON. In
 * intercept, encrypt wraps the outgoing body, chain.proceed sends it, and decryptObject unwraps
 * the reply. mPassword is the only shared state, and decryption expects the response data to be
 * encrypted under that same key.
 */
package com.oplus.smartanalysis.rule.http

import android.annotation.SuppressLint
import android.util.Base64
import android.util.Log
import androidx.annotation.Keep
import com.google.crypto.tink.BinaryKeysetReader
import com.google.crypto.tink.CleartextKeysetHandle
import com.google.crypto.tink.HybridEncrypt
import com.google.crypto.tink.hybrid.HybridConfig
import com.google.gson.JsonParser
import com.oplus.smartanalysis.util.toJson
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.security.Key
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@SuppressLint("LintError")
class RuleEncryptInterceptor : Interceptor {

    private val AES: String = "AES"

    /**
     * CTR needs no padding, so the ciphertext is as long as the plaintext; the cipher picks a
     * fresh IV on every encrypt init, which is why the IV travels with the data.
     */
    private val AES_MODE: String = "AES/CTR/NoPadding"

    /**
     * Key length in bits, which gives a 32-byte AES key.
     */
    private val MIN_KEY_SIZE: Int = 256

    private val TINK_ECIES: String = "tink_ecies"

    /**
     * Joins the Base64 ciphertext and the Base64 IV; the Base64 alphabet has no '%', so split
     * finds only this one boundary.
     */
    private val IV_CONNECT: String = "%IV1%"

    private val mMediaTypeJson = "application/json; charset=utf-8"

    /**
     * Sent in place of the original request body: encryptKey holds the sealed AES key and
     * encryptData holds the AES ciphertext with its IV appended.
     */
    @Keep
    data class EncryptEntry(val encryptKey: String, val encryptData: String)

    /**
     * 生成随机aes秘钥
     */
    private fun generateKey(): String {
        val kgen = KeyGenerator.getInstance(AES)
        kgen.init(MIN_KEY_SIZE, SecureRandom())
        val key: Key = kgen.generateKey()
        return Base64.encodeToString(key.encoded, Base64.DEFAULT)
    }

    /**
     * Created once per interceptor and reused for every request and response through this
     * instance.
     */
    private var mPassword = generateKey()
    private fun encrypt(str: String): String {
        // Registers Tink's hybrid primitives before the keyset is read; a failure is only logged
        // and encryption goes on.
        try {
            HybridConfig.register()
        } catch (ex: Exception) {
            Log.e(TAG, "tink init error ${ex.message}")
        }

        // The body is encrypted first and then the key is sealed; either step can throw
        // IOException, which propagates out of intercept and fails the call.
        val body = encrypt(str, mPassword)
        return EncryptEntry(
            processDataRSA(mPassword),
            body
        ).toJson()
    }

    /**
     * Expects PUBLIC_KEY to be NO_WRAP Base64 of a binary Tink keyset, and seals srcData with that
     * keyset's HybridEncrypt primitive; any failure becomes an IOException.
     */
    private fun processDataRSA(srcData: String): String {
        try {
            val bytes = BinaryKeysetReader.withBytes(
                Base64.decode(
                    OkHttpClientManager.PUBLIC_KEY,
                    Base64.NO_WRAP
                )
            )
            val keysetHandle = CleartextKeysetHandle.read(bytes)
            val encrypter =
                keysetHandle.getPrimitive(HybridEncrypt::class.java)
            // Kotlin's toByteArray uses UTF-8, and TINK_ECIES is bound in as context info, so the
            // decrypting side must supply the same bytes.
            val ciphertext = encrypter.encrypt(srcData.toByteArray(), TINK_ECIES.toByteArray())
            val base64Data = Base64.encodeToString(ciphertext, Base64.NO_WRAP)
            return base64Data
        } catch (ex: Exception) {
            Log.e(TAG, ex.toString())
            throw IOException("hybrid encryption failed", ex)
        }
    }

    /**
     * Returns Base64(ciphertext) + IV_CONNECT + Base64(iv); a 16-byte AES IV always encodes to 24
     * Base64 characters.
     */
    private fun encrypt(content: String, secretKey: String): String {
        try {
            // The decoded key must be 16, 24 or 32 bytes long; mPassword always yields 32.
            val keySpec = SecretKeySpec(Base64.decode(secretKey, Base64.NO_WRAP), AES)
            val cipher = Cipher.getInstance(AES_MODE)
            cipher.init(Cipher.ENCRYPT_MODE, keySpec)
            val generalIV = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
            //base64
            val base64Content =
                Base64.encodeToString(cipher.doFinal(content.toByteArray()), Base64.NO_WRAP)
            return base64Content + IV_CONNECT + generalIV
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
            throw IOException("request encryption failed", e)
        }
    }

    /**
     * Reverses encrypt: part 0 of the split is the ciphertext and part 1 is the IV, decrypted in
     * CTR mode with the same key. A string without the separator throws at contentIv[1], and the
     * catch below handles it.
     */
    private fun decrypt(secretKey: String, content: String): String {
        try {
            val contentIv = content.split(IV_CONNECT)
            val encryptedData = Base64.decode(contentIv[0], Base64.NO_WRAP)
            val iv = Base64.decode(contentIv[1], Base64.NO_WRAP)
            val aesKey = SecretKeySpec(Base64.decode(secretKey, Base64.NO_WRAP), AES)
            val cipher = Cipher.getInstance(AES_MODE)
            cipher.init(Cipher.DECRYPT_MODE, aesKey, IvParameterSpec(iv))
            val decrypted = cipher.doFinal(encryptedData)
            return String(decrypted, StandardCharsets.UTF_8)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
        return secretKey
    }

    /**
     * Decrypts the top-level data string and writes the result back under data. If the text is not
     * an object, an array or null, data keeps the encrypted string. A body that is not a JSON
     * object, or that has no string data field, fails the parse, and the original text is returned
     * unchanged.
     */
    private fun decryptObject(oldResponseBodyStr: String): String {
        var decryptedResponseData: String
        var modifiedJsonObject = oldResponseBodyStr
        try {
            val encryptedResponseData =
                JsonParser().parse(oldResponseBodyStr).asJsonObject.get(KEY_DATA).asString

            decryptedResponseData = decrypt(mPassword, encryptedResponseData)

            val oldBodyJObj = JSONObject(oldResponseBodyStr)

            // 按解密结果的类型写回 data 字段
            when {
                // For example, a decrypted {"id":1} replaces data with that object, not with a
                // string that holds it.
                decryptedResponseData.startsWith("{") -> {
                    oldBodyJObj.put(KEY_DATA, JSONObject(decryptedResponseData))
                }
                decryptedResponseData.startsWith("[") -> {
                    oldBodyJObj.put(KEY_DATA, JSONArray(decryptedResponseData))
                }
                decryptedResponseData == "null" -> {
                    oldBodyJObj.put(KEY_DATA, JSONObject())
                }
            }

            modifiedJsonObject = oldBodyJObj.toString()
        } catch (e: Exception) {
            Log.e(TAG, "decrypt object err,  ${e.message}")
        }
        return modifiedJsonObject
    }

    /**
     * Only POST bodies are encrypted and other methods go out unchanged, but every response body
     * still passes through decryptObject.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val oldRequest = chain.request()
        val mediaType = mMediaTypeJson.toMediaType()
        val newRequest = if (oldRequest.method == "POST") {
            // The body is copied into a buffer and read as UTF-8, so a missing body is encrypted
            // as the empty string.
            val buffer = Buffer()
            oldRequest.body?.writeTo(buffer)
            val oldRequestBodyStr = buffer.readUtf8()
            buffer.close()
            val newRequestBodyStr = encrypt(oldRequestBodyStr)
            // The content type becomes JSON because the payload is now EncryptEntry JSON.
            val newRequestBody = newRequestBodyStr.toRequestBody(mediaType)

            oldRequest.newBuilder().method(
                oldRequest.method,
                newRequestBody
            ).build()
        } else oldRequest

        val response = chain.proceed(newRequest)
        // A null body throws here. string() consumes the stream, so the text read here is what the
        // replacement body is built from.
        val oldResponseBody = response.body!!
        val oldResponseBodyStr = oldResponseBody.string()

        try {
            val modifiedJsonObject = decryptObject(oldResponseBodyStr)
            oldResponseBody.close()
            // The rewritten body carries the JSON media type whatever Content-Type the server
            // sent.
            val newResponseBody = modifiedJsonObject.toResponseBody(mediaType)
            return response.newBuilder().body(newResponseBody).build().also {
                it.close()
            }
        } catch (e: Exception) {
            Log.e(TAG, "intercept error, ${e.message}")
        }
        return response
    }

    companion object {
        private const val KEY_DATA = "data"

        private val TAG = RuleEncryptInterceptor::class.java.simpleName
    }
}

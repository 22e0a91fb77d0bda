/*
 * Encrypts POST bodies on the way out and decrypts the "data" field of replies on the way back, as
 * an OkHttp interceptor. intercept drives the path: encryptRequest, then chain.proceed, then
 * decryptResponse. A request body is encrypted with AES-CTR under a random 256-bit key. That key
 * is itself encrypted with Tink hybrid encryption against a public keyset, and both are sent in
 * one JSON envelope. The lazily made aesKey is shared by every request and response of one
 * instance, and HybridConfig must be registered before any keyset is read.
 */
package com.oplus.ixvitor.utils.network.h5parse

import android.util.Base64
import androidx.annotation.Keep
import app.launch.ObserveLog
import com.google.crypto.tink.BinaryKeysetReader
import com.google.crypto.tink.CleartextKeysetHandle
import com.google.crypto.tink.HybridEncrypt
import com.google.crypto.tink.hybrid.HybridConfig
import com.google.gson.JsonNull
import com.google.gson.JsonParser
import app.extension.toJson
import config.RuleNetworkProvider
import config.bodyToString
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 拦截器：用于加密请求和解密响应。
 */
class EncryptInterceptor : Interceptor {

    /**
     * Made on first access and then kept for the instance's lifetime. A key-generation failure
     * throws here, and the runCatching in encryptRequest or decryptBody catches it.
     */
    private val aesKey by lazy {
        generateKey().getOrThrow()
    }

    companion object {
        /**
         * Runs once when the class loads. A failure is only logged, so eciesEncryptKey fails later
         * and intercept falls back to the original request.
         */
        init {
            runCatching {
                HybridConfig.register()
            }.onFailure { e ->
                ObserveLog.error("EncryptInterceptor", "Tink initialization failed, ${e.message}")
            }
        }
    }

    /**
     * 加密请求体
     */
    private fun encryptRequest(request: Request): Result<Request> {
        // Any method other than POST passes through unchanged as a success.
        if (request.method != "POST") return Result.success(request)
        return runCatching {
            // A POST without a body gives null here, and the elvis below returns the request
            // unchanged.
            val originalBody = request.body?.bodyToString()
            originalBody?.let {
                val encryptedBody = encryptRequestBody(originalBody).getOrThrow()
                // Keeps the method but replaces the body with the JSON envelope, labelled as UTF-8
                // JSON whatever its original type.
                request.newBuilder().method(
                    request.method,
                    encryptedBody.toRequestBody("application/json; charset=utf-8".toMediaType())
                ).build()
            } ?: request
        }
    }

    /**
     * 解密响应体
     */
    private fun decryptResponse(response: Response): Result<Response> {
        return runCatching {
            // string() consumes the body, so every path below must build a new response carrying a
            // body.
            val originalResponseBody = response.body?.string()
            originalResponseBody?.let {
                // The return inside getOrElse exits decryptResponse itself, skipping the rest of
                // runCatching and keeping the original content type.
                val decryptedResponseBody = decryptBody(originalResponseBody).getOrElse {
                    // The body has already been read, so hand back a fresh copy of the original.
                    return Result.success(
                        response.newBuilder()
                            .body(originalResponseBody.toResponseBody(response.body?.contentType()))
                            .build()
                    )
                }
                // On success the body becomes the merged JSON and the media type is forced to
                // JSON.
                response.newBuilder()
                    .body(
                        decryptedResponseBody.toResponseBody(
                            "application/json; charset=utf-8".toMediaType()
                        )
                    )
                    .build().apply { close() }
            } ?: response
        }
    }

    @Keep
    data class EncryptEntry(
        val encryptKey: String,
        val encryptData: String
    )

    /**
     * 加密请求体
     */
    private fun encryptRequestBody(requestBodyStr: String): Result<String> {
        /**
         * The AES step runs first, and its failure is returned before the key is wrapped.
         */
        val encryptDataResult = encryptAes(requestBodyStr, getAesKey())
        if (encryptDataResult.isFailure) return encryptDataResult
        val encryptData = encryptDataResult.getOrThrow()
        return runCatching {
            // What gets wrapped is the UTF-8 bytes of the Base64 key string, not the raw 32 key
            // bytes.
            val encryptionKey = eciesEncryptKey(getAesKey()).getOrThrow()
            // A null from toJson throws here, and runCatching turns that into a failure.
            EncryptEntry(encryptionKey, encryptData).toJson()!!
        }
    }

    /**
     * 解密响应体
     */
    private fun decryptBody(oldResponseBodyStr: String): Result<String> {
        return runCatching {
            // The body must be a top-level JSON object. Otherwise parsing throws, and
            // decryptResponse keeps the original body.
            val dataJsonElement = JsonParser.parseString(oldResponseBodyStr).asJsonObject.get("data")
            ObserveLog.debug(
                "EncryptInterceptor",
                "decrypt: oldResponseBodyStr = $oldResponseBodyStr, dataJsonElement = $dataJsonElement"
            )
            // A missing or JSON-null data field leaves the body unchanged. These returns leave
            // runCatching directly, so onFailure does not log them.
            if (dataJsonElement == null || dataJsonElement is JsonNull) return Result.success(oldResponseBodyStr)
            // A data object or array has no string form, so asString throws and the call fails.
            val decryptedData = decryptAes(getAesKey(), dataJsonElement.asString).getOrThrow()
            return Result.success(mergeDecryptedData(oldResponseBodyStr, decryptedData))
        }.onFailure { e ->
            ObserveLog.errorWithThrowable("EncryptInterceptor", "Response decryption failed, ${e.message}", e)
        }
    }

    /**
     * NO_WRAP keeps the output on one line, and base64Decode uses the same flag so values
     * round-trip.
     */
    private fun base64Encode(bytes: ByteArray): String {
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    private fun base64Decode(string: String): ByteArray {
        return Base64.decode(string, Base64.NO_WRAP)
    }

    /**
     * 生成AES密钥
     */
    private fun generateKey(): Result<String> {
        return runCatching {
            val keyGen = KeyGenerator.getInstance("AES")
            // 256 bits is 32 bytes, which Base64 encodes to 44 characters including padding.
            keyGen.init(256, SecureRandom())
            val secretKey = keyGen.generateKey()
            val keyB64 = base64Encode(secretKey.encoded)
            ObserveLog.debug(
                "EncryptInterceptor", "Generated key"
            )
            keyB64
        }.onFailure { e ->
            ObserveLog.error("EncryptInterceptor", "Key generation failed, ${e.message}")
        }
    }

    /**
     * 获取AES密钥
     */
    // the lazy aesKey has a JVM getter of this name
    @JvmName("currentAesKey")
    private fun getAesKey(): String = aesKey

    /**
     * 加密密钥
     */
    private fun eciesEncryptKey(srcData: String): Result<String> {
        // Only the length is logged, for example 44 for the generated key.
        ObserveLog.debug("EncryptInterceptor", "rsaEncryptKey: srcData length = ${srcData.length}")
        return runCatching {
            // The public keyset is fetched and parsed on every call, as Base64 of Tink's binary
            // keyset format.
            val handle = CleartextKeysetHandle.read(
                BinaryKeysetReader.withBytes(
                    base64Decode(
                        RuleNetworkProvider.getPublicKey()
                    )
                )
            )
            // These bytes are passed as Tink context info, and decryption must supply the same
            // bytes.
            val encrypted = handle.getPrimitive(HybridEncrypt::class.java).encrypt(
                srcData.toByteArray(),
                "tink_ecies".toByteArray()
            )
            base64Encode(encrypted).apply {
                ObserveLog.debug("EncryptInterceptor", "rsaEncryptKey: encryptedData = $this")
            }
        }.onFailure { e ->
            ObserveLog.error("EncryptInterceptor", "RSA encryption failed, ${e.message}")
        }
    }

    /**
     * 使用 AES/CTR/NoPadding 解密
     */
    private fun decryptAes(secretKey: String, content: String): Result<String> {
        return runCatching {
            // Expects the format "cipher%IV1%iv" built by encryptAes. Every part is
            // Base64-decoded, and the destructuring uses the first two. Fewer than two parts
            // throws, which makes the result a failure.
            val parts = content.split("%IV1%")
            val (encryptedData, iv) = parts.map { base64Decode(it) }

            val keySpec = SecretKeySpec(base64Decode(secretKey), "AES")
            val cipherCtr = Cipher.getInstance("AES/CTR/NoPadding").apply {
                // CTR decryption only recovers the text with the same key and IV that the sender
                // used.
                init(Cipher.DECRYPT_MODE, keySpec, IvParameterSpec(iv))
            }

            // Kotlin's String(ByteArray) decodes as UTF-8, matching toByteArray in encryptAes.
            String(cipherCtr.doFinal(encryptedData))
        }.onFailure { e ->
            ObserveLog.error("EncryptInterceptor", "AES decryption failed, ${e.message}")
        }
    }

    /**
     * Rebuilds the original JSON with "data" replaced by the decrypted value, using org.json.
     */
    private fun mergeDecryptedData(originalJson: String, decryptedData: String): String {
        val decryptedObject = JSONObject(originalJson)
        // The branch is chosen by the first character. For example, "42" or " {…}" with a leading
        // space falls through to the plain-string branch, so it is stored as a string.
        when {
            // decryptedData是JSON对象
            decryptedData.startsWith("{") -> {
                decryptedObject.put("data", JSONObject(decryptedData))
            }
            // decryptedData是JSON数组
            decryptedData.startsWith("[") -> {
                decryptedObject.put("data", JSONArray(decryptedData))
            }
            // decryptedData是null字符串
            decryptedData == "null" -> {
                // The literal text null becomes an empty object, not JSON null.
                decryptedObject.put("data", JSONObject())
            }
            // decryptedData是纯字符串
            else -> {
                decryptedObject.put("data", decryptedData)
            }
        }
        return decryptedObject.toString()
    }

    /**
     * 使用 AES/CTR/NoPadding 加密
     */
    private fun encryptAes(content: String, secretKey: String): Result<String> {
        return runCatching {
            val keySpec = SecretKeySpec(base64Decode(secretKey), "AES")
            val cipherCtr = Cipher.getInstance("AES/CTR/NoPadding").apply {
                // No IV is supplied, so the cipher generates a random one. A new cipher is made on
                // each call, so each body gets a fresh IV.
                init(Cipher.ENCRYPT_MODE, keySpec)
            }
            val iv = cipherCtr.iv // 16字节
            val encrypted = cipherCtr.doFinal(content.toByteArray())

            "${base64Encode(encrypted)}%IV1%${base64Encode(iv)}".also {
                ObserveLog.debug(
                    "EncryptInterceptor",
                    "asencrypt: encryptedData = ${base64Encode(encrypted)}%IV1%${base64Encode(iv)}"
                )
            }
        }.onFailure { e ->
            ObserveLog.error("EncryptInterceptor", "AES encryption failed, ${e.message}")
        }
    }

    /**
     * 拦截请求，加密请求体。
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        // 请求加密
        val encryptedRequest = encryptRequest(chain.request()).onFailure {
            ObserveLog.error("EncryptInterceptor", "Request encryption failed, ${it.message}")
        }.getOrElse {
            // This return leaves intercept, so the untouched request is sent and response
            // decryption is skipped.
            return chain.proceed(chain.request())
        }

        // 执行请求
        val originalResponse = chain.proceed(encryptedRequest)

        // 响应解密
        return decryptResponse(originalResponse).onFailure {
            // If decryptResponse fails as a whole, the response from chain.proceed is returned.
            ObserveLog.error("EncryptInterceptor", "Response decryption failed, ${it.message}")
        }.getOrElse { originalResponse }
    }
}

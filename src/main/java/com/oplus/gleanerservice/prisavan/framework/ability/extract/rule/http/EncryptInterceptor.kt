/*
 * Encrypts outgoing POST bodies and decrypts the data field of responses for an OkHttp client.
 * intercept drives the flow. encryptRequest replaces the body with a JSON EncryptEntry, which
 * holds the body AES-CTR-encrypted under a random 256-bit key held by this instance, plus that key
 * encrypted with Tink hybrid encryption under the public keyset from RuleConfigClient. The
 * response's data field is then decrypted with the same key and merged back into the JSON. Each
 * step returns a Result, and failures are logged.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.extract.rule.http

import android.util.Base64
import androidx.annotation.Keep
import com.coloros.commons.LogUtil
import com.google.crypto.tink.BinaryKeysetReader
import com.google.crypto.tink.CleartextKeysetHandle
import com.google.crypto.tink.HybridEncrypt
import com.google.crypto.tink.hybrid.HybridConfig
import com.google.gson.JsonNull
import com.google.gson.JsonParser
import com.oplus.smartanalysis.util.toJson
import app.rule.readSourceAsString
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONArray
import org.json.JSONObject
import prisavan.rule.http.RuleConfigClient
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 加解密拦截器
 *
 */
class EncryptInterceptor : Interceptor {
    companion object {
        private const val TAG = "EncryptInterceptor"
        /**
         * Passed as associated data to hybrid encryption; the receiving side can decrypt only with
         * the same bytes.
         */
        private const val RSA_ASSOCIATED_DATA = "tink_ecies"
        /**
         * Separator between the Base64 ciphertext and the Base64 IV in an AES payload, as in
         * "<cipher>%IV1%<iv>".
         */
        private const val END_FLAG = "%IV1%"

        /**
         * Registers Tink's hybrid primitives once per class load; a failure is only logged, so
         * encryptWithRsa later returns a failure.
         */
        init {
            try {
                HybridConfig.register()
            } catch (e: Throwable) {
                LogUtil.logErrorDetail(TAG, "Tink initialization failed, ${e.message}")
            }
        }
    }

    /**
     * One key per interceptor instance, shared by every request and used again to decrypt the
     * responses. If generation fails, getOrThrow throws on access, and encryptRequest's
     * runCatching catches it.
     */
    private val aesKey by lazy {
        generateAesKey().getOrThrow()
    }

    /**
     * 加密数据结构体
     *
     */
    @Keep
    private data class EncryptEntry(val encryptKey: String, val encryptData: String)

    /**
     * Base64解码
     */
    private fun decodeBase64(input: String): ByteArray {
        return Base64.decode(input, Base64.NO_WRAP)
    }

    /**
     * AES解密
     */
    private fun decryptAes(base64Key: String, encryptedText: String): Result<String> {
        return runCatching {
            // Destructuring takes the first two parts of the split; a payload without the
            // separator has one part and throws, which runCatching turns into a failure.
            val (encrypted, iv) = encryptedText.split(END_FLAG).map(::decodeBase64)
            val cipher = Cipher.getInstance("AES/CTR/NoPadding")
            val keySpec = SecretKeySpec(decodeBase64(base64Key), "AES")
            // CTR with NoPadding needs the exact IV used for encryption.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, IvParameterSpec(iv))
            String(cipher.doFinal(encrypted), Charsets.UTF_8)
        }.onFailure {
            LogUtil.logErrorDetail(TAG, "AES decryption failed, ${it.message}")
        }
    }

    /**
     * 使用AES算法对数据进行加密
     */
    private fun encryptAes(data: String, base64Key: String): Result<String> {
        return runCatching {
            val cipher = Cipher.getInstance("AES/CTR/NoPadding")
            val keySpec = SecretKeySpec(decodeBase64(base64Key), "AES")
            // No IV is passed, so the cipher picks a random one, read back next so it can travel
            // with the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec)
            val iv = cipher.iv
            val encryptedData = cipher.doFinal(data.toByteArray(Charsets.UTF_8))
            val dataWithIv = encodeBase64(encryptedData) + END_FLAG + encodeBase64(iv)
            dataWithIv
        }.onFailure {
            LogUtil.logErrorDetail(TAG, "AES encryption failed, ${it.message}")
        }
    }

    /**
     * 导出Base64字符串
     *
     */
    private fun encodeBase64(input: ByteArray): String {
        return Base64.encodeToString(input, Base64.NO_WRAP)
    }

    private fun decryptResponseData(oldResponseBodyStr: String): Result<String> {
        return runCatching {
            // asJsonObject throws if the root is not a JSON object, which yields a failure.
            val jsonElement = JsonParser.parseString(oldResponseBodyStr).asJsonObject["data"]
            // A missing data field or an explicit null carries nothing encrypted, so the text is
            // passed through unchanged.
            if (jsonElement == null || jsonElement is JsonNull) {
                return@runCatching oldResponseBodyStr
            }
            // 获取 AES 密钥
            val aesKey = getAesKey()
            // 解密数据内容
            val decryptedData = decryptAes(aesKey, jsonElement.asString).getOrThrow()
            // 重新构建响应体并替换data字段
            mergeDecryptedData(oldResponseBodyStr, decryptedData)
        }.onFailure {
            LogUtil.logErrorThrowable(TAG, "Response decryption failed, ${it.message}", it)
        }
    }

    /**
     * 生成AES密钥
     */
    private fun generateAesKey(): Result<String> {
        return runCatching {
            val keyGen = KeyGenerator.getInstance("AES").apply {
                // 256-bit key from SecureRandom, Base64-encoded so it can be handed to encryptAes
                // and wrapped as a string by encryptWithRsa.
                init(256, SecureRandom())
            }
            encodeBase64(keyGen.generateKey().encoded)
        }.onFailure {
            LogUtil.logErrorDetail(TAG, "Key generation failed, ${it.message}")
        }
    }

    /**
     * 获取AES密钥
     */
    // the lazy aesKey has a JVM getter of this name
    @JvmName("currentAesKey")
    private fun getAesKey() = aesKey

    /**
     * 拦截器入口方法
     *
     * @param chain 请求链
     * @return 处理后的响应
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        // Encrypt, send, then decrypt; if encryption fails, the original request is sent instead.
        return encryptRequest(chain.request())
            .onFailure { LogUtil.logErrorDetail(TAG, "Request encryption failed, ${it.message}") }
            .fold(
                onSuccess = { encRequest ->
                    chain.proceed(encRequest).let { response ->
                        decryptResponse(response)
                            .onFailure {
                                LogUtil.logErrorDetail(
                                    TAG,
                                    "Response decryption failed, ${it.message}"
                                )
                            }
                            .getOrDefault(response)
                    }
                },
                onFailure = { chain.proceed(chain.request()) }
            )
    }

    private fun encryptRequest(request: Request): Result<Request> = runCatching {
        // The returns exit encryptRequest itself because runCatching is inline; only POST requests
        // with a body are rewritten.
        if (request.method != "POST") return Result.success(request)
        val rawBody = request.body?.readSourceAsString() ?: return Result.success(request)
        val encryptedBody = encryptRequestBody(rawBody).getOrThrow()
        val newBody = encryptedBody.toRequestBody(
            "application/json; charset=utf-8".toMediaTypeOrNull()
        )
        request.newBuilder().method(request.method, newBody).build()
    }

    /**
     * 加密请求体
     */
    private fun encryptRequestBody(rawBody: String): Result<String> =
        encryptAes(rawBody, aesKey).mapCatching { epData ->
            val epKey = encryptWithRsa(aesKey).getOrThrow()
            // mapCatching turns a throw from getOrThrow into a failed Result, so the body is sent
            // only when both the data and the key were encrypted.
            EncryptEntry(epKey, epData).toJson()
        }

    /**
     * 解密响应体
     */
    private fun decryptResponse(response: Response): Result<Response> = runCatching {
        // string() consumes the body, so both paths below build the response with a fresh body; a
        // response without a body is returned as is.
        val responseBodyStr = response.body?.string() ?: return Result.success(response)
        // On decryption failure, the original text is put back under its original content type.
        val decryptedBody = decryptResponseData(responseBodyStr).getOrElse {
            return@runCatching response.newBuilder()
                .body(responseBodyStr.toResponseBody(response.body?.contentType()))
                .build()
        }
        response.newBuilder()
            .body(decryptedBody.toResponseBody("application/json; charset=utf-8".toMediaTypeOrNull()))
            .build().also { it.close() }
    }

    /**
     * 使用RSA算法对数据进行加密
     */
    private fun encryptWithRsa(srcData: String): Result<String> {
        return runCatching {
            // Reads the Base64 public keyset from RuleConfigClient as a cleartext binary keyset;
            // the output is Base64 so it fits in the JSON EncryptEntry.
            val handle = CleartextKeysetHandle.read(
                BinaryKeysetReader.withBytes(decodeBase64(RuleConfigClient.getPublicKey()))
            )
            val encryptor = handle.getPrimitive(HybridEncrypt::class.java)
            val cipher = encryptor.encrypt(srcData.toByteArray(), RSA_ASSOCIATED_DATA.toByteArray())
            encodeBase64(cipher)
        }.onFailure {
            LogUtil.logErrorDetail(TAG, "RSA encryption failed, ${it.message}")
        }
    }

    /**
     * 合并解密后的数据到原始 JSON 对象中
     *
     * @param originalJson 原始 JSON 字符串
     * @param decryptedData 解密后的数据
     * @return 合并后的 JSON 字符串
     */
    private fun mergeDecryptedData(originalJson: String, decryptedData: String): String {
        // Example: original {"code":200,"data":"..."} with decrypted text [1,2] gives
        // {"code":200,"data":[1,2]}. The literal null becomes an empty object, and any other text
        // is stored as a plain string.
        val jsonObject = JSONObject(originalJson)
        when {
            decryptedData.startsWith("{") -> {
                jsonObject.put("data", JSONObject(decryptedData))
            }

            decryptedData.startsWith("[") -> {
                jsonObject.put("data", JSONArray(decryptedData))
            }

            decryptedData == "null" -> {
                jsonObject.put("data", JSONObject())
            }

            else -> {
                jsonObject.put("data", decryptedData)
            }
        }
        return jsonObject.toString()
    }
}

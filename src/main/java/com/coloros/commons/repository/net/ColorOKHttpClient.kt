/*
 * Provides OkHttp clients, one of which wraps JSON traffic in hybrid encryption. For a POST,
 * EncryptInterceptor seals the body with a new AES-256 key, RSA-encrypts that key under the server
 * public key and sends both as an EncryptEntry JSON. Every response, whatever its method, is read
 * as a ResponseBean of EncryptEntry, and its data is AES-decrypted and written back into the JSON.
 * The aesKey field links the two halves: decryption uses the key this interceptor instance
 * generated most recently.
 */
package com.coloros.commons.repository.net

import android.util.Base64

import androidx.annotation.Keep

import com.coloros.commons.LogUtil

import app.extension.jsonToBean
import app.extension.toJson

import com.google.gson.reflect.TypeToken

import okio.Buffer

import java.security.Key
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import net.landevex.HeaderInterceptor

import org.json.JSONArray
import org.json.JSONObject

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class ColorOKHttpClient {

    companion object {

        /**
         * 带加密拦截器的OkHttpClient对象的访问入口
         * @return OkHttpClient
         */
        fun getEncryptClient(): OkHttpClient {
            // Each call builds a new client with its own EncryptInterceptor, and so with its own
            // aesKey.
            return OkHttpClient.Builder()
            .addInterceptor(EncryptInterceptor())
            .build()
        }

        /**
         * 不带加密拦截器的OkHttpClient对象的访问入口。
         * 如果要使用带加密的访问，请使用[getEncryptClient]
         * @return OkHttpClient
         */
        fun getPlainClient(): OkHttpClient {
            return OkHttpClient.Builder()
            .addInterceptor(HeaderInterceptor())
            .build()
        }
    }

    //加密拦截器
    class EncryptInterceptor : Interceptor {

        private val TAG = "EncryptInterceptor"
        private val aesAlgorithm = "AES"
        private val aesTransformation = "AES/CFB/PKCS5Padding"
        private val rsaAlgorithm = "RSA"
        private val rsaTransformation = "RSA/ECB/PKCS1Padding"
        private val ivLength = 16
        private val keySize = 256
        private val contentType = "application/json; charset=utf-8"
        /**
         * Property initializers run top to bottom, so this must stay below TAG and rsaAlgorithm,
         * which parsePublicKey reads; if parsing fails the key stays null and encryptRequest
         * throws at publicKey!!.
         */
        private val publicKey: PublicKey? = parsePublicKey(ServerConfig.publicKey)
        /**
         * Replaced on each POST and read by decryptPayload, so a response is decrypted with
         * whatever key is current when it arrives.
         */
        private var aesKey: String = generateAesKey()

        override fun intercept(chain: Interceptor.Chain): Response {
            var request = chain.request()
            val mediaType = contentType.toMediaType()
            if (request.method == "POST") {
                // The IV comes from the key, so each sealed request gets a key of its own.
                aesKey = generateAesKey()
                val oldBody = request.body
                val buffer = Buffer()
                oldBody?.writeTo(buffer)
                val oldBodyStr = buffer.readUtf8()

                buffer.close()
                val newBodyStr = encryptRequest(oldBodyStr)
                val body = newBodyStr.toRequestBody(mediaType)

                request = request.newBuilder()
                .method(request.method, body)
                .build()
            }

            val response = chain.proceed(request)

            // The !! throws if the response has no body; string() consumes the body, so a new one
            // is built from the decrypted text.
            val body = response.body!!
            val result = decryptResponse(body.string())
            body.close()

            val newBody = result.toResponseBody(mediaType)

            val newResponse = response
            .newBuilder()
            .body(newBody)
            .build()
            newResponse.close()
            return newResponse
        }

        /**
         * Returns the body untouched when it does not parse or has no data; otherwise only data is
         * swapped, so in {"code":1,"data":{"encryptKey":..,"encryptData":X}} code stays and data
         * becomes the decrypted X.
         */
        fun decryptResponse(oldResponseBodyStr: String): String {
            val typeToken = EncryptResponseType().type
            val responseBean = oldResponseBodyStr.jsonToBean<ResponseBean<EncryptEntry>>(typeToken)

            //先解密data数据，再重构Json格式
            val newResponseData = if (responseBean?.data != null) {
                decryptPayload(responseBean.data!!)
            } else {
                return oldResponseBodyStr
            }

            val oldResponseJsonObject = JSONObject(oldResponseBodyStr)
            // Plaintext starting with { becomes a JSONObject; otherwise any [ makes it parse as a
            // JSONArray, so [1,2] yields an array; anything else leaves the original encrypted
            // data in place.
            when {
                newResponseData.trimStart().startsWith("{") -> {
                    oldResponseJsonObject.put("data", JSONObject(newResponseData))
                }
                newResponseData.contains("[") -> {
                    oldResponseJsonObject.put("data", JSONArray(newResponseData))
                }
            }

            return oldResponseJsonObject.toString()
        }

        /**
         * The RSA layer encrypts the Base64 text of the AES key, not its raw bytes, and the two
         * results go out as encryptKey and encryptData.
         */
        fun encryptRequest(str: String): String {
            val encryptData = aesCrypt(str, aesKey, Cipher.ENCRYPT_MODE)
            val encryptKey = rsaCrypt(aesKey, publicKey!!, Cipher.ENCRYPT_MODE)
            return EncryptEntry(encryptKey, encryptData).toJson().orEmpty()
        }

        /**
         * 256 random bits returned as Base64 text: 32 bytes encode to 44 characters, plus the line
         * break that Base64.DEFAULT appends.
         */
        fun generateAesKey(): String {
            val key = KeyGenerator.getInstance(aesAlgorithm)
            key.init(keySize, SecureRandom())
            return Base64.encodeToString(key.generateKey().encoded, Base64.DEFAULT)
        }

        fun parsePublicKey(publicKeyStr: String): PublicKey? {
            // The Base64 decode sits outside the try, so malformed Base64 throws instead of
            // yielding null; only key factory errors are logged and turned into null.
            val pkcs8EncodedKeySpec = X509EncodedKeySpec(Base64.decode(publicKeyStr,Base64.DEFAULT))
            return try {
                KeyFactory
                .getInstance(rsaAlgorithm)
                .generatePublic(pkcs8EncodedKeySpec)
            } catch (e: Exception) {
                LogUtil.logErrorThrowable(TAG,"",e)
                null
            }
        }

        /**
         * AES-256加密为base64格式, 解密为utf-8格式
         * @param srcData 源数据
         * @param password AES秘钥字符串
         * @param mode 加密与解密开关
         */
        fun aesCrypt(srcData: String, password: String, mode: Int): String {
            // On any failure, such as bad Base64 or an unusable key, the error is logged and
            // srcData is returned as given.
            return try {
                // A generated key decodes to 32 bytes, enough for AES-256 and for the 16-byte IV
                // slice taken from offset 0.
                val key = Base64.decode(password,Base64.DEFAULT)
                SecretKeySpec(key, aesAlgorithm)
                .let { secretKeySpec ->
                    Cipher
                    .getInstance(aesTransformation)
                    .apply { init(mode, secretKeySpec, IvParameterSpec(key, 0, ivLength)) }
                    .let { cipher ->
                        if (mode == Cipher.ENCRYPT_MODE)
                            // Encryption reads the text as UTF-8 and returns Base64; decryption
                            // reverses both steps, so a round trip with the same key returns the
                            // original string.
                            Base64.encodeToString(cipher.doFinal(srcData.toByteArray()), Base64.DEFAULT)
                        else
                            cipher.doFinal(Base64.decode(srcData,Base64.DEFAULT)).toString(Charsets.UTF_8)
                    }
                }
            } catch (e: Exception) {
                LogUtil.logErrorThrowable(TAG,"",e)
                srcData
            }
        }

        /**
         * RSA加密为base64格式, 解密为utf-8格式
         * @param srcData 源数据
         * @param key 加密公钥
         * @param mode 加密与解密开关
         */
        fun rsaCrypt(srcData: String, key: Key, mode: Int): String {
            // Errors are logged and srcData is returned as given, just as in aesCrypt.
            return try {
                Cipher
                .getInstance(rsaTransformation)
                .apply { init(mode, key) }
                .let { cipher ->
                    if (mode == Cipher.ENCRYPT_MODE)
                        Base64.encodeToString(
                            cipher.doFinal(srcData.toByteArray()), Base64.DEFAULT)
                    else
                        cipher.doFinal(Base64.decode(srcData,Base64.DEFAULT)).toString(Charsets.UTF_8)
                }
            } catch (e: Exception) {
                LogUtil.logErrorThrowable(TAG,"",e)
                srcData
            }
        }

        /**
         * Ignores the encryptKey sent back in the response and decrypts with the local aesKey.
         */
        fun decryptPayload(result: EncryptEntry): String {
            return aesCrypt(result.encryptData, aesKey, Cipher.DECRYPT_MODE)
        }

        @Keep
        data class EncryptEntry(
            val encryptKey: String,
            val encryptData: String
        )

        /**
         * Subclassing TypeToken keeps ResponseBean<EncryptEntry> available at runtime, since the
         * generic argument would otherwise be erased.
         */
        class EncryptResponseType : TypeToken<ResponseBean<EncryptEntry>>()
    }
}

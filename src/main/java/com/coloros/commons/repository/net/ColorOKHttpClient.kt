package com.coloros.commons.repository.net

import android.util.Base64

import androidx.annotation.Keep

import com.coloros.commons.LogUtil

import a3.RuleLogFormatter

import gk.d_2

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

import rj.c0_2
import rj.d0_2
import rj.e0_2
import rj.w_2
import rj.x_2
import rj.z_2

class ColorOKHttpClient {

    companion object {

        /**
         * 带加密拦截器的OkHttpClient对象的访问入口
         * @return OkHttpClient
         */
        fun getEncryptClient(): z_2 {
            return z_2.a_2()
            .a(EncryptInterceptor())
            .b()
        }

        /**
         * 不带加密拦截器的OkHttpClient对象的访问入口。
         * 如果要使用带加密的访问，请使用[getEncryptClient]
         * @return OkHttpClient
         */
        fun getPlainClient(): z_2 {
            return z_2.a_2()
            .a(HeaderInterceptor())
            .b()
        }
    }

    //加密拦截器
    class EncryptInterceptor : w_2 {

        private val TAG = "EncryptInterceptor"
        private val aesAlgorithm = "AES"
        private val aesTransformation = "AES/CFB/PKCS5Padding"
        private val rsaAlgorithm = "RSA"
        private val rsaTransformation = "RSA/ECB/PKCS1Padding"
        private val ivLength = 16
        private val keySize = 256
        private val contentType = "application/json; charset=utf-8"
        private val publicKey: PublicKey? = parsePublicKey(ServerConfig.getSdkConfig())
        private var aesKey: String = generateAesKey()

        override fun intercept(chain: w_2.a_2): d0_2 {
            var request = chain.a()
            val mediaType = x_2.e.b(contentType)
            if (request.g() == "POST") {
                val oldBody = request.a()
                val buffer = d_2()
                oldBody?.g(buffer)
                val oldBodyStr = buffer.H0()

                buffer.close()
                val newBodyStr = encryptRequest(oldBodyStr)
                val body = c0_2.a.d(mediaType, newBodyStr)

                request = request.h()
                .e(request.g(), body)
                .b()
            }

            val response = chain.b(request)

            val body = response.a()!!
            val result = decryptResponse(body.n())
            body.close()

            val newBody =
                e0_2.b
                .d(mediaType, result)

            val newResponse = response
            .L()
            .b(newBody)
            .c()
            newResponse.close()
            return newResponse
        }

        fun decryptResponse(oldResponseBodyStr: String): String {
            val typeToken = EncryptResponseType().d()
            val responseBean = RuleLogFormatter.fromJson(oldResponseBodyStr, typeToken)
                as ResponseBean<EncryptEntry>?

            //先解密data数据，再重构Json格式
            val newResponseData = if (responseBean?.data != null) {
                decryptPayload(responseBean.data!!)
            } else {
                return oldResponseBodyStr
            }

            val oldResponseJsonObject = JSONObject(oldResponseBodyStr)
            when {
                newResponseData.contains("{") -> {
                    oldResponseJsonObject.put("data", JSONObject(newResponseData))
                }
                newResponseData.contains("[") -> {
                    oldResponseJsonObject.put("data", JSONArray(newResponseData))
                }
            }

            return oldResponseJsonObject.toString()
        }

        fun encryptRequest(str: String): String {
            val encryptData = aesCrypt(str, aesKey, Cipher.ENCRYPT_MODE)
            val encryptKey = rsaCrypt(aesKey, publicKey!!, Cipher.ENCRYPT_MODE)
            return RuleLogFormatter.toJson(EncryptEntry(encryptKey, encryptData))
        }

        fun generateAesKey(): String {
            val key = KeyGenerator.getInstance(aesAlgorithm)
            key.init(keySize, SecureRandom())
            return Base64.encodeToString(key.generateKey().encoded, Base64.DEFAULT)
        }

        fun parsePublicKey(publicKeyStr: String): PublicKey? {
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
            return try {
                val key = Base64.decode(password,Base64.DEFAULT)
                SecretKeySpec(key, aesAlgorithm)
                .let { secretKeySpec ->
                    Cipher
                    .getInstance(aesTransformation)
                    .apply { init(mode, secretKeySpec, IvParameterSpec(key, 0, ivLength)) }
                    .let { cipher ->
                        if (mode == Cipher.ENCRYPT_MODE)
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

        fun decryptPayload(result: EncryptEntry): String {
            return aesCrypt(result.encryptData, aesKey, Cipher.DECRYPT_MODE)
        }

        @Keep
        data class EncryptEntry(
            val encryptKey: String,
            val encryptData: String
        )

        class EncryptResponseType : q7.a_2<ResponseBean<EncryptEntry>>()
    }
}

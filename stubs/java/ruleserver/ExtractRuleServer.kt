// Stand-in for the extraction-rule server (POST rule/getRule, used by RuleConfigHttpRepo): opens
// the request as EncryptInterceptor seals it (the AES key wrapped by Tink hybrid encryption with
// the app's public key, the body AES/CTR with "%IV1%" and the IV), finds the rule of the asked
// section and page in RuleServerData.EXTRACT_RULES and answers {code, msg, data} with data sealed
// under the same AES key: 200 with the rule, -1300 when the caller holds it already (same
// updateTime), -1401 when there is none.
package ruleserver

import com.google.crypto.tink.BinaryKeysetReader
import com.google.crypto.tink.CleartextKeysetHandle
import com.google.crypto.tink.HybridDecrypt
import com.google.crypto.tink.hybrid.HybridConfig
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class ExtractRuleServer : HttpHandler {
    private val decrypt: HybridDecrypt by lazy {
        HybridConfig.register()
        CleartextKeysetHandle.read(BinaryKeysetReader.withBytes(Base64.getDecoder().decode(RuleServerData.PRIVATE_KEYSET)))
            .getPrimitive(HybridDecrypt::class.java)
    }

    override fun handle(exchange: HttpExchange) {
        val sealed = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
        val aesKey = String(decrypt.decrypt(decode(sealed["encryptKey"].asString), "tink_ecies".toByteArray()))
        val (data, iv) = sealed["encryptData"].asString.split(IV_SEPARATOR).map(::decode)
        val param = JsonParser.parseString(String(aes(Cipher.DECRYPT_MODE, aesKey, iv, data))).asJsonObject
        val text = { name: String -> param[name]?.takeUnless { it.isJsonNull }?.asString }
        val rule = JsonParser.parseString(RuleServerData.EXTRACT_RULES).asJsonArray.map { it as JsonObject }.firstOrNull {
            it["section"].asString == text("bizName") && it["packageName"].asString == text("packageName") &&
                it["activityName"].asString == text("activityName")
        }
        when {
            rule == null -> RuleServer.answer(exchange, -1401, null)
            rule["updateTime"].asString == text("updateTime") -> RuleServer.answer(exchange, -1300, null)
            else -> {
                val answerIv = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
                val plain = rule.deepCopy().apply { remove("section") }.toString().toByteArray()
                val encoder = Base64.getEncoder()
                RuleServer.answer(
                    exchange, 200,
                    encoder.encodeToString(aes(Cipher.ENCRYPT_MODE, aesKey, answerIv, plain)) + IV_SEPARATOR + encoder.encodeToString(answerIv)
                )
            }
        }
    }

    private fun decode(text: String) = Base64.getDecoder().decode(text)

    private fun aes(mode: Int, key: String, iv: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/CTR/NoPadding").apply {
            init(mode, SecretKeySpec(decode(key), "AES"), IvParameterSpec(iv))
        }.doFinal(data)

    companion object {
        const val PATH = "rule/getRule"
        private const val IV_SEPARATOR = "%IV1%"
    }
}

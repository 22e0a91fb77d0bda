/*
 * Stand-in for the page-rule server that SmartAnalysis's RuleManager asks (POST
 * pageRuleResolve/getPageRuleByPackageNameAndConfigVersion); RuleServer serves it beside the others.
 * It serves RuleServerData.PAGE_RULES and the rules it is given (put) over the protocol of
 * RuleEncryptInterceptor: the request is {"encryptKey": Tink hybrid encryption (context
 * "tink_ecies") of a base64 AES key, "encryptData": AES/CTR of {"packageName", "configVersion",
 * "timestamp"} + "%IV1%" + IV}; the answer is {"code", "msg", "data"}, its data always sealed
 * under the same key (the interceptor opens the data of every answer): 200 with the rule of that
 * package and version when it was updated after "timestamp" (local "yyyy-MM-dd HH:mm:ss"), else
 * null with -1401 (no rule of them) or -1300 (none newer), as RuleManager stores what a 200 brings.
 */
package ruleserver

import com.google.crypto.tink.BinaryKeysetReader
import com.google.crypto.tink.CleartextKeysetHandle
import com.google.crypto.tink.HybridDecrypt
import com.google.crypto.tink.hybrid.HybridConfig
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class PageRuleServer : HttpHandler {
    private val rules = ConcurrentHashMap<String, JsonObject>()
    private val ids = AtomicLong()
    private val decrypter: HybridDecrypt by lazy {
        HybridConfig.register()
        CleartextKeysetHandle.read(BinaryKeysetReader.withBytes(Base64.getDecoder().decode(RuleServerData.PRIVATE_KEYSET)))
            .getPrimitive(HybridDecrypt::class.java)
    }

    init {
        JsonParser.parseString(RuleServerData.PAGE_RULES).asJsonArray.forEach {
            val rule = it.asJsonObject.apply { addProperty("id", ids.incrementAndGet()) }
            rule.addProperty("pageRule", rule["pageRule"].toString())
            rules["${rule["packageName"].asString}|${rule["configVersion"].asString}"] = rule
        }
    }

    /** Adds or replaces the rule of this package and version; its update time is now. */
    fun put(appName: String, packageName: String, configVersion: String, pageRule: String) {
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        rules.compute("$packageName|$configVersion") { _, old ->
            JsonObject().apply {
                addProperty("id", old?.get("id")?.asLong ?: ids.incrementAndGet())
                addProperty("appName", appName)
                addProperty("packageName", packageName)
                addProperty("configVersion", configVersion)
                addProperty("pageRule", pageRule)
                addProperty("createTime", old?.get("createTime")?.asString ?: now)
                addProperty("updateTime", now)
            }
        }
    }

    override fun handle(exchange: HttpExchange) {
        val request = JsonParser.parseString(String(exchange.requestBody.readBytes())).asJsonObject
        val key = Base64.getMimeDecoder().decode(
            decrypter.decrypt(Base64.getDecoder().decode(request["encryptKey"].asString), CONTEXT.toByteArray())
        )
        val query = JsonParser.parseString(aes(Cipher.DECRYPT_MODE, key, request["encryptData"].asString)).asJsonObject
        val since = LocalDateTime.parse(query["timestamp"].asString, TIME).atZone(ZoneId.systemDefault()).toInstant()
        val rule = rules["${query["packageName"].asString}|${query["configVersion"].asString}"]
        val newer = rule?.takeIf { Instant.parse(it["updateTime"].asString).isAfter(since) }
        val code = if (rule == null) NO_RULE else if (newer == null) NO_UPDATE else 200
        RuleServer.answer(exchange, code, aes(Cipher.ENCRYPT_MODE, key, newer?.toString() ?: "null"))
    }

    /** AES/CTR: decrypts "base64%IV1%base64iv", or encrypts text into that form under a new IV. */
    private fun aes(mode: Int, key: ByteArray, text: String): String {
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        return if (mode == Cipher.DECRYPT_MODE) {
            val (data, iv) = text.split(IV_CONNECT).map { Base64.getDecoder().decode(it) }
            cipher.init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
            String(cipher.doFinal(data))
        } else {
            val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
            cipher.init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
            val encoder = Base64.getEncoder()
            encoder.encodeToString(cipher.doFinal(text.toByteArray())) + IV_CONNECT + encoder.encodeToString(iv)
        }
    }

    companion object {
        const val PATH = "pageRuleResolve/getPageRuleByPackageNameAndConfigVersion"
        private const val CONTEXT = "tink_ecies"
        private const val IV_CONNECT = "%IV1%"
        private const val NO_RULE = -1401
        private const val NO_UPDATE = -1300
        private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    }
}

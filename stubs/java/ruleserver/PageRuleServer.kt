/*
 * Stand-in for the page-rule server that SmartAnalysis's RuleManager asks (POST
 * pageRuleResolve/getPageRuleByPackageNameAndConfigVersion), on this machine. It serves the rules it
 * has been given (put) over the protocol of RuleEncryptInterceptor: the request is
 * {"encryptKey": Tink hybrid encryption (context "tink_ecies") of a base64 AES key, "encryptData":
 * AES/CTR of {"packageName", "configVersion", "timestamp"} + "%IV1%" + IV}; the answer is
 * {"code": 200, "msg", "data": AES/CTR of the rule JSON, or of null when it has no rule of that
 * package and version updated after "timestamp" (local "yyyy-MM-dd HH:mm:ss")}, under the same key.
 * Its private key is the counterpart of the manifest's RULE_HOST_KEY. A run or test starts it and
 * points the setting com.oplus.smartanalysis.rule_server_host at [url].
 */
package ruleserver

import com.google.crypto.tink.BinaryKeysetReader
import com.google.crypto.tink.CleartextKeysetHandle
import com.google.crypto.tink.HybridDecrypt
import com.google.crypto.tink.hybrid.HybridConfig
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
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

class PageRuleServer {
    private val rules = ConcurrentHashMap<String, JsonObject>()
    private val ids = AtomicLong()
    private val decrypter: HybridDecrypt
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        HybridConfig.register()
        decrypter = CleartextKeysetHandle.read(BinaryKeysetReader.withBytes(Base64.getDecoder().decode(PRIVATE_KEYSET)))
            .getPrimitive(HybridDecrypt::class.java)
        server.createContext("/$PATH", ::answer)
        server.start()
    }

    /** The base url that the host setting takes. */
    val url: String get() = "http://${server.address.hostString}:${server.address.port}/"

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

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val (status, body) = try {
            val request = JsonParser.parseString(String(exchange.requestBody.readBytes())).asJsonObject
            val key = Base64.getMimeDecoder().decode(
                decrypter.decrypt(Base64.getDecoder().decode(request["encryptKey"].asString), CONTEXT.toByteArray())
            )
            val query = JsonParser.parseString(aes(Cipher.DECRYPT_MODE, key, request["encryptData"].asString)).asJsonObject
            val since = LocalDateTime.parse(query["timestamp"].asString, TIME).atZone(ZoneId.systemDefault()).toInstant()
            val rule = rules["${query["packageName"].asString}|${query["configVersion"].asString}"]
                ?.takeIf { Instant.parse(it["updateTime"].asString).isAfter(since) }
            200 to JsonObject().apply {
                addProperty("code", 200)
                addProperty("msg", "success")
                addProperty("data", aes(Cipher.ENCRYPT_MODE, key, rule?.toString() ?: "null"))
            }.toString()
        } catch (e: Exception) {
            400 to "${e.javaClass.simpleName}: ${e.message}"
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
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

    private companion object {
        const val PATH = "pageRuleResolve/getPageRuleByPackageNameAndConfigVersion"
        const val CONTEXT = "tink_ecies"
        const val IV_CONNECT = "%IV1%"
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /** This stand-in's own key pair (made for it); the public half is the manifest's RULE_HOST_KEY. */
        const val PRIVATE_KEYSET =
            "CJac3P0MEoQCCvcBCj50eXBlLmdvb2dsZWFwaXMuY29tL2dvb2dsZS5jcnlwdG8udGluay5FY2llc0FlYWRIa2RmUHJpdmF0ZUtleRKyARKMARJECgQIAhADEjoSOAowdHlwZS5nb29nbGVhcGlzLmNvbS9nb29nbGUuY3J5cHRvLnRpbmsuQWVzR2NtS2V5EgIQEBgBGAEaIQDvSv0ggbZJeBPgwvo8nzX+ecFUN5u/WSNBHt9xk+2VzCIhAOaump39wJ07kuagjllCfT8N9ASXu1qSDnqqg7aV5XEuGiEAlORUyhI5D17ZHQ2rEH5U5NlnXC3Ud/IeUDXvFeL2TjEYAhABGJac3P0MIAE="
    }
}

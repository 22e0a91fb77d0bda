// Stand-in for the app's rule servers, which can't be had: one HTTP server on this machine that
// answers the scene-rule request (SceneRuleServer), the extraction-rule request (ExtractRuleServer)
// and SmartAnalysis's page-rule request (PageRuleServer) from its own data, over the code's
// protocol. The app reaches it through the server base URL settings; run it with `main` (port as
// the argument) or, in tests, `start(0)`.
package ruleserver

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

object RuleServer {
    const val DEFAULT_PORT = 8788

    /** Starts the servers on the loopback address; port 0 takes a free one. */
    fun start(port: Int = 0, pageRules: PageRuleServer = PageRuleServer()): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/" + SceneRuleServer.PATH, SceneRuleServer())
        server.createContext("/" + ExtractRuleServer.PATH, ExtractRuleServer())
        server.createContext("/" + PageRuleServer.PATH, pageRules)
        server.start()
        return server
    }

    /** The base URL that the app's server setting takes to reach [server]. */
    fun baseUrl(server: HttpServer) = "http://127.0.0.1:${server.address.port}/"

    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args.firstOrNull()?.toInt() ?: DEFAULT_PORT)
        println("rule servers at ${baseUrl(server)}")
    }

    internal fun answer(exchange: HttpExchange, code: Int, data: Any?) {
        val body = JsonObject().apply {
            addProperty("code", code)
            addProperty("msg", if (code == 200) "success" else "code $code")
            add("data", RuleServerData.gson.toJsonTree(data))
        }.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}

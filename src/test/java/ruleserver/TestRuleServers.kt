package ruleserver

import android.content.pm.PackageManager
import com.coloros.commons.repository.net.ServerConfig
import com.sun.net.httpserver.HttpServer
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket
import java.net.URI
import java.util.concurrent.Executors

/**
 * The stand-in rule servers for tests, at the URL that the app reads once (ServerConfig): a free
 * port of this machine unless the app has read the URL before.
 */
object TestRuleServers {
    private val port: Int by lazy {
        val app = RuntimeEnvironment.getApplication()
        val free = ServerSocket(0).use { it.localPort }
        app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
            .putString("DEFAULT_OVERSEAS_PORTAL", "http://127.0.0.1:$free/")
        URI(ServerConfig.baseUrl).port
    }
    private var server: HttpServer? = null

    fun up() {
        if (server == null) server = RuleServer.start(port)
    }

    fun down() {
        port
        server?.stop(0)
        server = null
    }

    /** Runs [block] off the main thread, where the app's database calls are made. */
    fun <T> background(block: () -> T): T = Executors.newSingleThreadExecutor().let { executor ->
        try {
            executor.submit(block).get()
        } finally {
            executor.shutdown()
        }
    }
}

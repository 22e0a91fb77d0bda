package ruleserver

import app.scene.TelneVelManager
import com.coloros.commons.repository.db.dao.TelneVelBeanEntity
import com.coloros.commons.repository.net.RetrofitUtil
import com.sun.net.httpserver.HttpServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.util.concurrent.Executors

/**
 * The stand-in rule servers for tests, at the server URL setting (DEFAULT_OVERSEAS_PORTAL) that
 * each test's app gets: a free port of this machine, unless the app's Retrofit client (built once
 * for the process) was built before on another.
 */
object TestRuleServers {
    private val port: Int by lazy {
        point(ServerSocket(0).use { it.localPort })
        RetrofitUtil.getRetrofit().baseUrl().port
    }
    private var server: HttpServer? = null

    private fun point(port: Int) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putString("DEFAULT_OVERSEAS_PORTAL", "http://127.0.0.1:$port/")
    }

    fun up() {
        point(port)
        if (server == null) server = RuleServer.start(port)
    }

    fun down() {
        point(port)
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

    /**
     * The rows of [scene] once the server's scene rules are synced: the first query starts the sync
     * and waits for it at most 500 ms, so this asks until it has landed.
     */
    fun synced(scene: String): List<TelneVelBeanEntity> = (1..50).firstNotNullOf {
        background { TelneVelManager.queryScenes(scene) }!!.takeIf { it.isNotEmpty() } ?: run { Thread.sleep(100); null }
    }
}

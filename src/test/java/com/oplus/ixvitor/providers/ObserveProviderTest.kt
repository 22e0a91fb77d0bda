package com.oplus.ixvitor.providers

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import app.task.ObserveTaskManager
import app.task.TaskAuthorityManager
import launcher.RenderingWebView
import com.oplus.ixvitor.impl.tttaxi.TTTaxiWebViewProcessService
import com.oplus.ixvitor.service.ObserveWorkService
import com.oplus.ixvitor.utils.network.h5parse.LocalConfigRepository
import config.NetConfigEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemProperties
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RenderingWebView::class])
class ObserveProviderTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val observeUri = Uri.parse("content://$AUTHORITY")
    private lateinit var provider: ObserveProvider
    private var workService: ServiceController<ObserveWorkService>? = null
    private val started = java.util.Collections.newSetFromMap(java.util.IdentityHashMap<Intent, Boolean>())

    /** The client app's provider: records the status calls it gets. */
    class ClientProvider : ContentProvider() {
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
            calls += method to Bundle(extras)
            return Bundle()
        }

        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /** The watched app's page: a WebView at the intent's url, with its html. */
    class WebPageActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(WebView(this).apply {
                val html = intent.getStringExtra("html")
                if (html == null) loadUrl(intent.getStringExtra("url")!!)
                else loadDataWithBaseURL(intent.getStringExtra("url"), html, "text/html", "utf-8", null)
            })
        }
    }

    @Before
    fun setUp() {
        ObserveTestState.reset()
        calls.clear()
        ShadowSystemProperties.override("ro.product.brand", "OPPO")
        provider = Robolectric.setupContentProvider(ObserveProvider::class.java, AUTHORITY)
        Robolectric.setupContentProvider(ClientProvider::class.java, CLIENT)
    }

    @Test
    fun aCallIsRefusedByThePermissionAndTheCallerSignature() {
        val extras = Bundle().apply { putString("clientAuthority", CLIENT) }
        assertEquals("no_permission", app.contentResolver.call(observeUri, "startObserve", null, extras)!!.getString("result"))
        shadowOf(app).grantPermissions(PERMISSION)
        assertEquals("caller_rejected", app.contentResolver.call(observeUri, "startObserve", null, extras)!!.getString("result"))
        assertEquals("caller_rejected", app.contentResolver.call(observeUri, "stopObserve", null, extras)!!.getString("result"))
    }

    @Test
    fun aPickupCodeTaskReportsTheOrdersUntilItIsStopped() {
        val component = ComponentName("com.tencent.mm", WebPageActivity::class.java.name)
        show(component, "https://servicewechat.com/$APPLET/1/pages/order.html", ORDER_PAGE)
        runBlocking {
            LocalConfigRepository.saveConfig(
                NetConfigEntity(APPLET, "pickupCodeH5Query", "1", "com.tencent.mm", ORDER_RULES, System.currentTimeMillis())
            )
        }
        val taskKey = start("pickup_code", component)

        await { calls.any { it.first == "onObserveUpdate" } }
        assertEquals(listOf("onObserveSuccess", "onObserveUpdate"), calls.map { it.first }.distinct().take(2))
        val update = calls.first { it.first == "onObserveUpdate" }.second
        assertEquals(taskKey, update.getString("taskKey"))
        assertTrue(update.getString("data")!!, update.getString("data")!!.contains("\"pick_up_code\":\"A123\""))

        stop(taskKey)
    }

    @Test
    fun aRideTaskReadsTheRidePageInTheWebViewServiceUntilItIsStopped() {
        val page = File(app.filesDir, "amap.com/ride.html").apply { parentFile!!.mkdirs(); writeText(RIDE_PAGE) }
        val component = ComponentName("com.teamtalk.im", WebPageActivity::class.java.name)
        show(component, page.toURI().toString(), null)
        val webService = Robolectric.buildService(TTTaxiWebViewProcessService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, TTTaxiWebViewProcessService::class.java),
            ComponentName(app, TTTaxiWebViewProcessService::class.java),
            webService.onBind(null)
        )
        val taskKey = start("teamtalk_taxi", component)

        await { calls.any { it.first == "onObserveUpdate" } }
        val update = calls.first { it.first == "onObserveUpdate" }.second
        assertEquals("{\"state\":400,\"time\":180,\"distance\":1200,\"plate\":\"京A12345\"}", update.getString("data"))

        stop(taskKey)
    }

    /** Starts a task as handleStart does, behind the permission and signature checks. */
    private fun start(type: String, component: ComponentName): String {
        val extras = Bundle().apply {
            putString("clientAuthority", CLIENT)
            putString("observeType", type)
            putParcelable("targetComponent", component)
            putString("appid", "1001")
            putString("jobNo", "7")
        }
        val startExtras = ObserveProvider::class.java.getDeclaredMethod("buildStartBundle", Bundle::class.java)
            .apply { isAccessible = true }.invoke(provider, extras) as Bundle
        val taskKey = ObserveTaskManager.getOrCreate().startTask(startExtras)
        TaskAuthorityManager.bind(taskKey, CLIENT)
        return taskKey
    }

    private fun stop(taskKey: String) {
        ObserveTaskManager.getOrCreate().stopTask(Bundle().apply { putString("taskKey", taskKey) })
        await { calls.any { it.first == "onObserveStop" } }
        assertEquals(taskKey, calls.last { it.first == "onObserveStop" }.second.getString("taskKey"))
        await { shadowOf(workService!!.get()).isStoppedBySelf }
    }

    private fun show(component: ComponentName, url: String, html: String?) {
        val intent = Intent().setComponent(component).putExtra("url", url).putExtra("html", html)
        Robolectric.buildActivity(WebPageActivity::class.java, intent).setup()
    }

    /** Lets the main looper, the background threads and the work service (as the system starts it) run. */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out; client calls: ${calls.map { it.first }}", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // bindService records its intent as started too; the service is started once per intent
            shadowOf(app).nextStartedService?.takeIf { it.component?.className == ObserveWorkService::class.java.name && started.add(it) }?.let { intent ->
                workService = workService?.withIntent(intent)?.startCommand(0, 2)
                    ?: Robolectric.buildService(ObserveWorkService::class.java, intent).create().startCommand(0, 1)
            }
            Thread.sleep(20)
        }
    }

    companion object {
        const val AUTHORITY = "com.oplus.ixvitor.provider.observe"
        const val PERMISSION = "com.oplus.ixvitor.permission.OBSERVE_PROVIDER"
        const val CLIENT = "com.example.client.observe"
        const val APPLET = "wxexample0000001"
        val calls = CopyOnWriteArrayList<Pair<String, Bundle>>()

        const val ORDER_PAGE = """<html><body><ul><li class="order"><span class="code">A123</span>
            <span class="status">制作中</span><span class="wait">5分钟</span></li></ul></body></html>"""
        const val ORDER_RULES = """{"pickupCodeH5Query": [{"appId": "$APPLET", "listNodeQuery": {"label": "li.order"},
            "codeQuery": [{"label": "span.code"}], "statusQuery": [{"label": "span.status"}],
            "waitTimeQuery": [{"label": "span.wait"}]}]}"""
        const val RIDE_PAGE = """<html><body><div>司机正在赶来</div><div>距你1.2公里 约3分钟</div><div>京A12345</div></body></html>"""
    }
}

package com.oplus.ixvitor.impl.tttaxi

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import app.taxi.TTTaxiWebViewProcessClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import launcher.RenderingWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RenderingWebView::class])
class TTTaxiWebViewProcessServiceTest {
    private val replies = mutableListOf<Message>()
    private val client = Messenger(Handler(Looper.getMainLooper()) { replies += Message.obtain(it); true })

    @Test
    fun rendersALocalPageAndHandsBackItsText() {
        val page = File(RuntimeEnvironment.getApplication().filesDir, "ride.html")
        page.writeText("<html><body><p class='state'>司机正在赶来</p><p class='eta'>约3分钟</p><p>广告</p></body></html>")
        val service = Messenger(Robolectric.buildService(TTTaxiWebViewProcessService::class.java).create().get().onBind(Intent()))

        send(service, 1, Bundle().apply { putInt("requestId", 1); putString("url", page.toURI().toString()) })
        assertEquals(100, replies.last().what)

        send(service, 2, Bundle().apply {
            putInt("requestId", 2); putString("url", page.toURI().toString())
            putStringArrayList("extractClassNames", arrayListOf("state", "eta"))
        })
        assertEquals(100, replies.last().what)
        assertEquals(2, replies.last().data.getInt("requestId"))
        assertEquals("司机正在赶来\n约3分钟", replies.last().data.getString("htmlContent"))

        send(service, 2, Bundle().apply { putInt("requestId", 3); putString("url", "") })
        assertEquals(101, replies.last().what)
        assertEquals("invalid_url", replies.last().data.getString("error"))
    }

    @Test
    fun theClientGetsTheReplyToAFetchSentAsTheRenderReplyArrives() {
        val app = RuntimeEnvironment.getApplication()
        val url = File(app.filesDir, "ride.html").apply { writeText("<html><body><p class='state'>司机正在赶来</p></body></html>") }.toURI().toString()
        val service = Robolectric.buildService(TTTaxiWebViewProcessService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, TTTaxiWebViewProcessService::class.java), ComponentName(app, TTTaxiWebViewProcessService::class.java), service.onBind(null)
        )
        var text: String? = null
        // Unconfined: the fetch is sent while the render's reply is still being handled, as the
        // ride task's worker thread may do.
        CoroutineScope(Dispatchers.Unconfined).launch {
            if (TTTaxiWebViewProcessClient.startRender(app, url)) {
                text = TTTaxiWebViewProcessClient.fetchHtmlContent(app, url, 3_000, extractClassNames = listOf("state"))
            }
        }
        idleUntil(10_000) { text != null }
        assertEquals("司机正在赶来", text)
    }

    private fun send(service: Messenger, what: Int, data: Bundle) {
        val count = replies.size
        service.send(Message.obtain(null, what).apply { this.data = data; replyTo = client })
        idleUntil(5_000) { replies.size > count }
        assertTrue("no reply to $what", replies.size > count)
    }

    /** Lets the main looper run until [done], for at most [millis]. */
    private fun idleUntil(millis: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }
}

package com.oplus.ixvitor.service

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.oplus.ixvitor.providers.ObserveTestState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ObserveServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun startAndStopMessagesReachTheTaskManager() {
        ObserveTestState.reset()
        val replies = mutableListOf<Message>()
        val client = Messenger(Handler(Looper.getMainLooper()) { replies += Message.obtain(it); true })
        val service = Messenger(Robolectric.buildService(ObserveService::class.java).create().get().onBind(Intent()))

        // flight watching is off in this build: the task stops at once with reason 10
        service.send(Message.obtain(null, 0).apply {
            data = Bundle().apply { putString("observeType", "flight"); putString("taskKey", "k1"); putParcelable("messenger", client) }
        })
        val end = System.currentTimeMillis() + 10_000
        while (replies.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        assertEquals(3, replies.single().what)
        assertEquals(10, replies.single().data.getInt("reason"))
        assertEquals("k1", replies.single().data.getString("taskKey"))

        service.send(Message.obtain(null, 3).apply { data = Bundle().apply { putString("taskKey", "k1") } })
        shadowOf(Looper.getMainLooper()).idle()
        val stop = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals(ObserveWorkService::class.java.name, stop.component!!.className)
        assertEquals("stopTask", stop.getStringExtra("method"))
        assertTrue(stop.getStringExtra("taskKey") == "k1")
    }
}

package app.launch

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ObserveCommonUtilsTest {

    @Test
    fun eachStatusReachesTheClientWithItsCodeAndTaskKey() {
        val received = mutableListOf<Message>()
        val client = Messenger(object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                received += Message.obtain(msg)
            }
        })
        val key = ObserveCommonUtils.generateTaskKey()
        assertNotEquals(key, ObserveCommonUtils.generateTaskKey())

        ObserveCommonUtils.sendTaskStarted(client, key)
        ObserveCommonUtils.sendUpdateInfo(client, "{\"code\":\"A12\"}", key)
        ObserveCommonUtils.sendTaskError(client, -14, key)
        ObserveCommonUtils.sendTaskStopped(client, 10, key)
        ObserveCommonUtils.sendTaskForceStopped(client, true, key)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(0, 1, 2, 3, 4), received.map { it.what })
        assertEquals(List(5) { key }, received.map { it.data.getString("taskKey") })
        assertEquals("{\"code\":\"A12\"}", received[1].data.getString("data"))
        assertEquals(-14, received[2].data.getInt("errorCode"))
        assertEquals(10, received[3].data.getInt("reason"))
        assertEquals(true, received[4].data.getBoolean("limitExecutionTimeExceeded"))
    }
}

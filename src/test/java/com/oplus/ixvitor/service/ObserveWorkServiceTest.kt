package com.oplus.ixvitor.service

import android.content.ComponentName
import android.hardware.camera2.CameraManager
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.provider.Settings
import app.launch.CameraStatusMonitor
import com.oplus.ixvitor.impl.pickupcode.PickupCodeTaskInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ObserveWorkServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val replies = CopyOnWriteArrayList<Message>()

    @Test
    fun aTaskIsRunUntilStoppedAndTheServiceThenStopsItself() {
        // In game mode a round is refused with -3 before it looks at the app.
        Settings.Global.putInt(app.contentResolver, "debug_gamemode_value", 1)
        val client = Messenger(Handler(Looper.getMainLooper()) { replies += Message.obtain(it); true })
        val info = PickupCodeTaskInfo("wxexample0000001", "http://deeplink.example/order", "Order").apply {
            taskKey = "work-1"
            targetComponent = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
            interval = 60_000
            messenger = client
        }
        val controller = Robolectric.buildService(
            ObserveWorkService::class.java,
            Intent().putExtra("method", "startTask").putExtra("task_info", info).putExtra("serviceLaunchType", 0)
        ).create().startCommand(0, 1)
        awaitReplies { it.size >= 2 }
        assertEquals(listOf(0, 2), replies.take(2).map { it.what })
        assertEquals(-3, replies[1].data.getInt("errorCode"))

        controller.withIntent(Intent().putExtra("method", "stopTask").putExtra("taskKey", "work-1")).startCommand(0, 2)
        awaitReplies { list -> list.any { it.what == 4 } }
        awaitReplies { shadowOf(controller.get()).isStoppedBySelf }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun aCameraStaysOpenWhileAnotherOneComesAndGoes() {
        // The shadow reports a camera it adds as available and one it removes as unavailable (open).
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        CameraStatusMonitor.startMonitoring(app)
        cameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        cameras.removeCamera("0")
        cameras.addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics())
        assertTrue(CameraStatusMonitor.isCameraOpened)
        cameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        assertFalse(CameraStatusMonitor.isCameraOpened)
        CameraStatusMonitor.stopMonitoring()
    }

    private fun awaitReplies(condition: (List<Message>) -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition(replies) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }
}

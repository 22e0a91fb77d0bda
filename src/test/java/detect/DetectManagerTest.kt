package detect

import android.graphics.Bitmap
import com.oplus.aiunit.core.ConfigPackage
import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.FrameUnit
import com.oplus.aiunit.core.UnitHost
import com.oplus.aiunit.core.data.AIConfig
import error.AiErrorCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import quatebex.DetectCallback
import routing.error.ErrorType

/** A detection through the manager: connect, start, a frame's answer to the listener, stop. */
@RunWith(RobolectricTestRunner::class)
class DetectManagerTest {

    private val heard = mutableListOf<String>()
    private val client = object : DetectCallback {
        override fun onConnected() { heard += "connected" }
        override fun onConnectFailed(errorCode: Int) { heard += "failed $errorCode" }
        override fun onDisconnected() {}
        override fun onError(err: Int) {}
        override fun onComplete() {}
        override fun onStart() { heard += "start" }
        override fun onConfigChecked(config: AIConfig) {}
        override fun onDetectStart(detectName: String) { heard += "detect $detectName" }
        override fun onResult(config: AIConfig, err: Int, msg: String) { heard += "result ${config.unitName} $err $msg" }
        override fun onConfigUpdated(config: AIConfig) {}
        override fun onDetectError(detectName: String, err: Int, msg: String) { heard += "error $detectName $err" }
    }

    private fun frame() = FramePackage().apply { units += FrameUnit(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), "image") }

    @Test
    fun aStartedDetectionAnswersFramesUntilItIsStopped() {
        val manager = DetectManager.instance
        manager.init(RuntimeEnvironment.getApplication(), client, ErrorType.DEFAULT)
        val config = ConfigPackage()

        assertEquals(0, manager.startDetect(config, UnitHost.LAYOUT, client))
        assertEquals(0, manager.detectFrame(frame(), UnitHost.LAYOUT))
        val uuid = config.params.getString("uuid")!!
        assertEquals(0, manager.stopDetect(uuid, UnitHost.LAYOUT))

        assertEquals(listOf("connected", "start", "detect layout_detection", """result layout_detection 0 {"result":[]}"""), heard)
        assertEquals(AiErrorCode.kErrorInvalidParam.value, manager.detectFrame(frame(), UnitHost.LAYOUT))
        assertEquals(AiErrorCode.kErrorInvalidParam.value, manager.stopDetect(uuid, UnitHost.LAYOUT))
    }

    @Test
    fun aDetectionTheServiceLacksIsRefused() {
        val manager = DetectManager.instance
        manager.init(RuntimeEnvironment.getApplication(), client, ErrorType.DEFAULT)

        assertEquals(AiErrorCode.kErrorUnitNotSupported.value, manager.startDetect(ConfigPackage(), "face_detection", client))
        assertTrue("error face_detection ${AiErrorCode.kErrorUnitNotSupported.value}" in heard)
        assertEquals(AiErrorCode.kErrorInvalidParam.value, manager.detectFrame(frame(), "face_detection"))
    }
}

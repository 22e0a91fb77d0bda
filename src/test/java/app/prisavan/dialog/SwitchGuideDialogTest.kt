package app.prisavan.dialog

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class SwitchGuideDialogTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aThemeChangeClosesTheGuideAndGoOpensTheMemoryAppsSettings() {
        val guide = SwitchGuideDialog()
        guide.show()
        val first = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(first.isShowing)
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(Intent("com.coloros.direct.CONFIG_CHANGE_LOCAL"))
        assertFalse(first.isShowing)

        ShadowSettings.setCanDrawOverlays(true)
        guide.show()
        val second = ShadowDialog.getLatestDialog() as AlertDialog
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(second.isShowing)
        val started = shadowOf(app).nextStartedActivity
        assertEquals("com.oplus.aimemory.action.VIEW_SETTINGS", started.action)
        assertEquals("com.oplus.aimemory", started.`package`)
    }
}

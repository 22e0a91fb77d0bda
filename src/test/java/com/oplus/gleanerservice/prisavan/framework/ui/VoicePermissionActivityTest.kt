package com.oplus.gleanerservice.prisavan.framework.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import com.oplus.gleanerservice.prisavan.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.google.android.material.R as MaterialR

@RunWith(RobolectricTestRunner::class)
class VoicePermissionActivityTest {

    private fun askedActivity(): VoicePermissionActivity {
        val activity = Robolectric.buildActivity(VoicePermissionActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        return activity
    }

    private fun VoicePermissionActivity.answer(result: Int) {
        onRequestPermissionsResult(8, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(result))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun refusedForGoodLeadsToTheSettingsPage() {
        val activity = askedActivity()
        activity.answer(PackageManager.PERMISSION_DENIED)

        val tip = activity.findViewById<TextView>(MaterialR.id.snackbar_text)!!
        assertEquals(activity.getString(R.string.voice_permission_tips), tip.text.toString())
        val action = activity.findViewById<TextView>(MaterialR.id.snackbar_action)!!
        assertEquals(activity.getString(R.string.voice_permission_authorize), action.text.toString())
        action.performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${activity.packageName}", settings.dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun grantedOrAskableAgainCloses() {
        val granted = askedActivity()
        granted.answer(PackageManager.PERMISSION_GRANTED)
        assertTrue(granted.isFinishing)

        shadowOf(granted.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        val askable = askedActivity()
        askable.answer(PackageManager.PERMISSION_DENIED)
        assertTrue(askable.isFinishing)
        assertNull(askable.findViewById(MaterialR.id.snackbar_text))
    }
}

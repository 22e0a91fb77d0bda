package com.oplus.gleanerservice.prisavan.framework.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.R
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Asks for the calendar permissions that adding a schedule card's event needs; FluidCloudHostProvider
 * starts it on AddSchedule without them and sets pending, which keeps the schedule cards until the
 * user has answered. Once allowed, the card's Add writes the event.
 */
class CalendarPermissionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            requestPermissions(arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR), REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        LogUtil.logDebug(TAG, "calendar permission granted: $granted")
        pending.set(false)
        if (!granted) {
            Toast.makeText(this, R.string.calendar_permission_tips, Toast.LENGTH_SHORT).show()
        }
        finish()
    }

    companion object {
        private const val TAG = "CalendarPermissionActivity"
        private const val REQUEST_CODE = 1

        /** True from the request until the user answers. */
        val pending = AtomicBoolean(false)
    }
}

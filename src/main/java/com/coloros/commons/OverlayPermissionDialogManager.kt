package com.coloros.commons

import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * The app may not draw over other apps: leads the user to the system's switch for it.
 */
object OverlayPermissionDialogManager {
    private const val TAG = "OverlayPermissionDialog"

    fun showOpenOverlaySwitchDialog() {
        val context = BaseApplication.getAppContext()
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(intent) }.onFailure {
            LogUtil.logErrorDetail(TAG, "no overlay switch page: ${it.message}")
        }
    }
}

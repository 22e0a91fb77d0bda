package com.oplus.gleanerservice.prisavan.framework.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import com.coloros.commons.LogUtil

/**
 * Collecting a page whose content is a file needs access to all files: this leads to the system
 * page that grants it to the app (PageDataUtils starts it when the access is missing).
 */
class ManageAllFilePermissionActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
            .setData(Uri.parse("package:$packageName"))
        runCatching { startActivity(intent) }.onFailure {
            LogUtil.logErrorDetail(TAG, "no all-files access page: ${it.message}")
        }
        finish()
    }

    companion object {
        private const val TAG = "ManageAllFilePermission"
    }
}

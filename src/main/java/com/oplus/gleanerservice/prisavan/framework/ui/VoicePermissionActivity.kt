/*
 * Asks the user for the microphone permission in a transparent, full-window activity and guides
 * them toward a settings page when the system dialog can no longer appear. onCreate sets up the
 * window and issues one RECORD_AUDIO request on a fresh launch. onRequestPermissionsResult then
 * branches three ways: a grant closes the task, a denial that may be asked again closes it too,
 * and a permanent denial shows a snackbar. The snackbar's action picks either a custom permission
 * screen or the standard app details page, based on another package's metadata. Tracking events
 * are tagged "1" for the system dialog and "2" for the snackbar, and the shared running flag is
 * only ever cleared here.
 */
package com.oplus.gleanerservice.prisavan.framework.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.coloros.commons.LogUtil
import com.coui.appcompat.snackbar.COUISnackBar
import com.oplus.gleanerservice.prisavan.R
import com.oplus.gleanerservice.prisavan.track.VoicePrisaVanTrack
import java.util.concurrent.atomic.AtomicBoolean

class VoicePermissionActivity : AppCompatActivity() {
    /**
     * Called from onCreate after super.onCreate. It replaces only the bottom padding of the decor
     * view with the system-bar bottom inset and keeps the other three paddings as they are.
     */
    fun enableEdgeToEdge() {
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, windowInsets ->
            val systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(
                view.paddingLeft,
                view.paddingTop,
                view.paddingRight,
                systemBarsInsets.bottom
            )
            // Returning CONSUMED stops the insets from reaching child views, so this bottom
            // padding is the only inset handling applied.
            return@setOnApplyWindowInsetsListener WindowInsetsCompat.CONSUMED
        }
    }

    /**
     * Anchored to the content view with a 5000 ms duration. Any Throwable while building or
     * showing the snackbar is only logged, which leaves the activity open with nothing on screen.
     */
    fun showPermissionSnackBar() {
        try {
            val snackBar = COUISnackBar.make(
                this.findViewById<View>(android.R.id.content)!!,
                getString(R.string.voice_permission_tips),
                5000
            )
            snackBar.setOnStatusChangeListener(object : COUISnackBar.OnStatusChangeListener {
                override fun onDismissed(snackBar: COUISnackBar?) {
                    LogUtil.logDebug(TAG, "COUISnackBar onDismissed: $snackBar")
                    // Every dismissal ends the activity, whether the snackbar timed out or was
                    // dismissed after its action ran.
                    finish()
                }

                override fun onShown(snackBar: COUISnackBar?) {
                    LogUtil.logDebug(TAG, "COUISnackBar onShown: $snackBar")
                    // The exposure is counted when the snackbar actually appears, not when it is
                    // built.
                    VoicePrisaVanTrack.VoicePermission().markExposure()
                        .track(this@VoicePermissionActivity, "2")
                }
            })
            // The action logs a click, launches the settings screen and then finishes, so the user
            // comes back to whatever was underneath.
            snackBar.setOnAction(getString(R.string.voice_permission_authorize)) {
                VoicePrisaVanTrack.VoicePermission().markClick()
                    .track(this@VoicePermissionActivity, "2")
                openPermissionPage()
                finish()
            }
            snackBar.show()
        } catch (t: Throwable) {
            LogUtil.logDebug(TAG, "COUISnackBar onFailure: ${t.message}")
        }
    }

    /**
     * Uses the custom screen with a one-item RECORD_AUDIO list when the metadata flag is set,
     * otherwise the app details page. A SecurityException from either launch falls back to the app
     * details page.
     */
    private fun openPermissionPage() {
        try {
            if (shouldNavigateToAppPermissions()) {
                val intent = buildPermissionIntent(this, arrayListOf(Manifest.permission.RECORD_AUDIO))
                startActivity(intent)
            } else {
                startActivity(buildPermissionIntent(this, null))
            }
        } catch (e: SecurityException) {
            startActivity(buildPermissionIntent(this, null))
        }
    }

    /**
     * Returns false in three cases: the package is not installed, it has no metadata, or the
     * "navigateToAppPermissions" key is missing.
     */
    private fun shouldNavigateToAppPermissions(): Boolean {
        return try {
            val securityPermission = packageManager
                .getApplicationInfo(SECURITY_PERMISSION_PKG, PackageManager.GET_META_DATA)
            securityPermission?.metaData?.getBoolean("navigateToAppPermissions", false) ?: false
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtil.logErrorDetail(TAG, "securityPermission not found${e.message}")
            false
        }
    }

    /**
     * With null permissions, builds an app details settings intent with a "package:<own package>"
     * URI. Otherwise it uses the custom action, with "permissionList" and "packageName" extras.
     * Both forms add FLAG_ACTIVITY_NEW_TASK, and the activity is used only for its package name.
     */
    private fun buildPermissionIntent(activity: Activity, permissions: ArrayList<String>?): Intent {
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (permissions == null) {
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", activity.packageName, null)
        } else {
            intent.action = CUSTOM_PERMISSION_ACTION
            val bundle = Bundle()
            bundle.putStringArrayList("permissionList", permissions)
            bundle.putString("packageName", activity.packageName)
            intent.putExtras(bundle)
        }
        return intent
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature must run before any content is added, so the window setup comes
        // ahead of super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window.navigationBarColor = Color.TRANSPARENT
        this.window.statusBarColor = Color.TRANSPARENT
        this.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        val attr = this.window.attributes
        attr.width = WindowManager.LayoutParams.MATCH_PARENT
        attr.height = WindowManager.LayoutParams.MATCH_PARENT
        // Reassigning the attributes applies the MATCH_PARENT size to the window.
        this.window.attributes = attr
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        LogUtil.logDebug(TAG, "onCreate--")
        // Only a fresh launch asks for the permission, so recreating the activity does not send a
        // second request.
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                REQUEST_CODE
            )
        }
        // This exposure is logged on every onCreate, including recreations.
        VoicePrisaVanTrack.VoicePermission().markExposure()
            .track(this, "1")
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtil.logDebug(TAG, "onDestroy")
        // The running flag is cleared whenever the activity is destroyed, whatever path led here.
        running.set(false)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        LogUtil.logDebug(TAG, "onRequestPermissionsResult requestCode: $requestCode -- REQUEST_CODE: $REQUEST_CODE")
        // Only the first result is checked, because exactly one permission is requested. An empty
        // result array counts as a denial. The request code is only logged, not compared.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        LogUtil.logDebug(TAG, "granted $granted")
        if (granted) {
            VoicePrisaVanTrack.VoicePermission().markClick()
                .track(this, "1")
            finishAndRemoveTask()
        } else {
            // No rationale to show any more: the system dialog won't appear again, so guide to the settings page
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.RECORD_AUDIO
                )
            ) {
                LogUtil.logWarn(TAG, "refuse permission, count > 2")
                // The activity stays open until the snackbar is dismissed or its action is tapped.
                showPermissionSnackBar()
            } else {
                // A rationale still being allowed means the system dialog can appear again, so the
                // task simply closes without the snackbar.
                LogUtil.logWarn(TAG, "refuse permission, count <= 2")
                running.set(false)
                finishAndRemoveTask()
            }
        }
    }

    companion object {
        private const val TAG = "VoicePermissionActivity"
        private const val REQUEST_CODE = 8
        private const val SECURITY_PERMISSION_PKG = "com.oplus.securitypermission"
        private const val CUSTOM_PERMISSION_ACTION = "oplus.intent.action.PERMISSION_APP_DETAIL"
        @JvmField
        @Volatile
        var running: AtomicBoolean = AtomicBoolean(false)
    }
}

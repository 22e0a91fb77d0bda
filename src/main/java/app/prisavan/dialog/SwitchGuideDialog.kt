/*
 * Shows a prompt, built on the application context rather than an activity, that asks the user to
 * open a settings screen. show() registers a lazily created UiModeChangeReceiver whose callback
 * dismisses the dialog. It then themes the context, picks a bottom or centered style and shows the
 * dialog, and the dismiss listener unregisters the receiver. DialogButtonListener handles the
 * positive button by launching the settings intent and dismissing, and it closes the dialog when
 * the back key goes down.
 */
package app.prisavan.dialog

import alertdialog.DialogBuilder
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.R
import com.oplus.gleanerservice.prisavan.business.guide.UiModeChangeReceiver
import app.prisavan.tracking.startActivityOrRequestOverlay
import navbar.NavBarUtils
import theme.ThemeOverlay

class SwitchGuideDialog {
    private var dialog: AlertDialog? = null

    /**
     * Created once and reused across shows, so register and unregister always act on the same
     * receiver instance.
     */
    private val receiverLazy = lazy {
        UiModeChangeReceiver().apply {
            setCallback { dismissDialog() }
        }
    }

    private fun onDismiss(dialog: DialogInterface?) {
        LogUtil.logDebug(TAG, "dialog is dismiss, unregister receiver")
        getReceiver().unregister()
    }

    fun dismissDialog() {
        if (isDialogShowing()) {
            dialog?.dismiss()
        }
    }

    fun getReceiver() = receiverLazy.value

    fun getDialogStyle(context: Context) = if (NavBarUtils.shouldUseBottomDialog(context)) {
        com.support.dialog.R.style.COUIAlertDialog_BottomWarning
    } else {
        com.support.dialog.R.style.COUIAlertDialog_Center
    }


    private fun isDialogShowing(): Boolean {
        return dialog?.isShowing ?: false
    }

    fun show() {
        // Returning early while the dialog is showing also skips registration, so each register
        // call is matched by one unregister in onDismiss.
        if (dialog?.isShowing == true) {
            return
        }

        val context = BaseApplication.getContext()
        context?.let {
            getReceiver().register(it)
        }
        val themeWrapper = ContextThemeWrapper(
            BaseApplication.getContext(),
            R.style.ThemeDialogAlert
        )
        ThemeOverlay.getInstance().applyTo(themeWrapper)
        val alertDialog =
            DialogBuilder(themeWrapper, getDialogStyle(themeWrapper)).apply {
                setTitle(R.string.flash_memory_permitted)
                setMessage(R.string.open_flash_memory_note)
                setPositiveButton(R.string.go_to_open, DialogButtonListener())
                setNegativeButton(R.string.flash_memory_cancel, null)
                setOnKeyListener(DialogButtonListener())
                setOnDismissListener { dialog -> onDismiss(dialog) }
            }
        // 指定弹窗的窗口类型
        alertDialog.setWindowType(2314)
        // The field is never cleared on dismiss, so show() relies on isShowing to tell a dismissed
        // dialog from a live one.
        this.dialog = alertDialog.show()
    }

    class DialogButtonListener : DialogInterface.OnClickListener, DialogInterface.OnKeyListener {
        fun openSettings() {
            val intent = Intent().apply {
                setPackage("com.oplus.aimemory")
                action = "com.oplus.aimemory.action.VIEW_SETTINGS"
                // NEW_TASK allows the start from the application context, and SINGLE_TOP reuses
                // the activity if it is already on top.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            try {
                BaseApplication.getContext()?.startActivityOrRequestOverlay(intent)
            } catch (th: Throwable) {
                // Any launch failure is logged and swallowed, so a target that cannot be started
                // does not crash the click.
                LogUtil.logErrorDetail(TAG, "open setting failed. " + th.message)
            }
        }

        override fun onClick(dialog: DialogInterface?, which: Int) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                openSettings()
                dialog?.dismiss()
            }
        }

        override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
            if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_DOWN) {
                dialog?.dismiss()
            }
            // Returning false leaves the back event unconsumed, so the dialog's own key handling
            // still runs after this dismiss.
            return false
        }
    }

    companion object {
        private const val TAG = "SwitchGuideDialog"
    }
}

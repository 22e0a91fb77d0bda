/*
 * Asks the user to authorize a feature that depends on deep thinking, and reports the choice
 * through onCallClick. Each accepted show() reads two service states from DeepThinkerUtils and
 * writes them as opened or unopened text into a freshly inflated layout. It then builds a
 * non-cancelable dialog whose two buttons share one click listener. A button press maps to true or
 * false, invokes the callback and dismisses, and the dismiss listener clears the stored dialog so
 * the next show() builds a new one.
 */
package app.prisavan.dialog

import alertdialog.DialogBuilder
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.R
import databinding.AutoPaymentAuthorizationBinding
import app.welmetec.DeepThinkerUtils

/**
 * 深度思考授权弹窗
 * */
class AutoPaymentAuthorizationDialog(private val context: Context, private val onCallClick: (Boolean) -> Unit) {

    /**
     * Holds the dialog only while it is up; onDismiss resets it to null, and show() checks it so a
     * second copy is not opened.
     */
    private var dialog: AlertDialog? = null

    /**
     * Time of the last accepted show() call; because it starts at 0, the first call always passes
     * the 500 ms check.
     */
    private var lastClickTime: Long = 0

    // 深度思考功能是否已开启
    private var isServicesOpen: Boolean = false

    // 当前是否已开启了一些取决于深度思考功能的oplus功能，如灵动通知
    private var isOtherServicesOpen: Boolean = false


    private val clickListener = DialogInterface.OnClickListener { dialog, which ->
        onButtonClick(dialog, which)
    }

    /**
     * 点击两个按钮的响应
     * @param dialog
     * @param which -1：确认授权，-2：取消授权
     * */
    private fun onButtonClick(dialog: DialogInterface?, which: Int) {
        when (which) {
            DialogInterface.BUTTON_NEGATIVE -> {
                // 不授权
                onCallClick(false)
            }
            DialogInterface.BUTTON_POSITIVE -> {
                // 授权
                onCallClick(true)
            }
        }
        // Runs after either button, so the dialog closes whether or not the user authorizes; any
        // other which value closes it without a callback.
        dismissDialog()
    }

    private fun onDismiss(dialog: DialogInterface?) {
        LogUtil.logDebug(TAG, "dialog dismiss and unregister uiModeChangeReceiver")
        this.dialog = null
    }

    /**
     * 弹窗是否正在展示中
     * */
    private fun isDialogShowing(): Boolean {
        return dialog?.isShowing ?: false
    }

    /**
     * 关闭弹窗
     * */
    private fun dismissDialog() {
        if (isDialogShowing()) {
            dialog?.dismiss()
        }
    }


    /**
     * 获取当前深度思考相关的状态
     * */
    private fun refreshServiceStatus() {
        // 深度思考是否已经开启
        isServicesOpen = DeepThinkerUtils.isDeepThinkerEnabled(context)
        // 依赖于深度思考功能的其他功能是否已开启
        isOtherServicesOpen = DeepThinkerUtils.checkWelmeTecEnable(context)
    }

    /**
     * 展示dialog
     * */
    fun show() {
        // Debounce: with lastClickTime at 1000, a call at 1300 gives 300 and is ignored, while a
        // call at 1600 gives 600, proceeds and becomes the new reference time.
        val timeDiff = System.currentTimeMillis() - lastClickTime
        if (timeDiff < 500) {
            return
        }
        lastClickTime = System.currentTimeMillis()
        if (!isDialogShowing()) {
            // Re-read on every show so the status text matches the current states, not those from
            // an earlier show.
            refreshServiceStatus()
            LogUtil.logDebug(TAG, "show")
            val serviceView = AutoPaymentAuthorizationBinding.inflate(LayoutInflater.from(this.context))
            serviceView.apply {
                this.tvServicesStatus.text = if (this@AutoPaymentAuthorizationDialog.isServicesOpen) {
                    this@AutoPaymentAuthorizationDialog.context.getText(R.string.auto_payment_services_has_open)
                } else {
                    this@AutoPaymentAuthorizationDialog.context.getText(R.string.auto_payment_services_un_open)

                }
                this.tvOtherServicesStatus.text = if (this@AutoPaymentAuthorizationDialog.isOtherServicesOpen) {
                    this@AutoPaymentAuthorizationDialog.context.getText(R.string.auto_payment_services_has_open)
                } else {
                    this@AutoPaymentAuthorizationDialog.context.getText(R.string.auto_payment_services_un_open)
                }
            }
            val alertDialog = DialogBuilder(context)
            alertDialog.apply {
                setView(serviceView.root)
                setNegativeButton(R.string.flash_memory_cancel, clickListener)
                setPositiveButton(R.string.auto_payment_services_go_oepn, clickListener)
                // Back presses and outside taps cannot close it, so the user must pick a button
                // and onCallClick always gets an answer.
                setCancelable(false)
                setOnDismissListener { dialog -> onDismiss(dialog) }
            }.run {
                val showDialog = show()
                dialog = showDialog
            }
        }
    }


    companion object {
        private const val TAG = "AutoPaymentAuthorizationDialog"
    }
}

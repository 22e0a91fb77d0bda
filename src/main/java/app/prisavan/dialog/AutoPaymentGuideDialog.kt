/*
 * Shows a guide that invites the user to enable automated payment, using text from an optional
 * AutoPaymentTips. setAutoPaymentTips stores that text, and each accepted show() copies its five
 * fields into a freshly inflated layout before building the dialog. Only the positive button
 * reaches the caller, always with true. Any button press dismisses the dialog, and the dismiss
 * listener clears the stored reference so a later show() rebuilds it.
 */
package app.prisavan.dialog

import alertdialog.DialogBuilder
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.R
import com.oplus.gleanerservice.prisavan.framework.ability.config.AutoPaymentTips
import databinding.AutoPaymentGuideBinding

/**
 * 自动化缴费的引导弹窗
 * */
class AutoPaymentGuideDialog(private val context: Context, private val onPositiveClick: (Boolean) -> Unit) {

    private var dialog: AlertDialog? = null

    private var lastClickTime: Long = 0

    /**
     * Read only inside show(), so it must be set beforehand; setting it while the dialog is up
     * does not change the visible text.
     */
    private var autoPaymentTips: AutoPaymentTips? = null

    private val clickListener = DialogInterface.OnClickListener { dialog, which ->
        onButtonClick(dialog, which)
    }

    /**
     * 点击回调
     * @param dialog
     * @param which 按钮点击响应位置
     * */
    private fun onButtonClick(dialog: DialogInterface?, which: Int) {
        // The negative button has no branch here, so declining only closes the dialog and the
        // caller gets no callback.
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                onPositiveClick(true)
            }
        }
        dismissDialog()
    }

    private fun onDismiss(dialog: DialogInterface?) {
        LogUtil.logDebug(TAG, "dialog dismiss and unregister uiModeChangeReceiver")
        this.dialog = null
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
     * 设置弹窗要展示的文本内容
     * @param autoPaymentNotes 文本内容对象
     * */
    fun setAutoPaymentTips(autoPaymentNotes: AutoPaymentTips) {
        this.autoPaymentTips = autoPaymentNotes
    }

    /**
     * 弹窗是否正在展示中
     * */
    private fun isDialogShowing(): Boolean {
        return dialog?.isShowing ?: false
    }


    /**
     * 展示dialog
     * */
    fun show() {
        val timeDiff = System.currentTimeMillis() - lastClickTime
        // Calls within 500 ms of the last accepted call are dropped; for example, after an
        // accepted call at 2000, a call at 2400 returns here.
        if (timeDiff < 500) {
            return
        }
        lastClickTime = System.currentTimeMillis()

        if (!isDialogShowing()) {
            LogUtil.logDebug(TAG, "show")
            val dialogView = AutoPaymentGuideBinding.inflate(LayoutInflater.from(this.context))
            // With no tips set, the layout keeps the text it was inflated with.
            autoPaymentTips?.let {
                dialogView.tvTitle.text = it.title
                dialogView.tvAppTitle.text = it.appTitle
                dialogView.tvAppSubtitle.text = it.appSubtitle
                dialogView.tvSceneTitle.text = it.sceneTitle
                dialogView.tvSceneSubtitle.text = it.sceneSubtitle
            }
            val alertDialog = DialogBuilder(context)
            alertDialog.apply {
                setView(dialogView.root)
                setPositiveButton(R.string.confirm_activation, clickListener)
                setNegativeButton(R.string.not_enable_now, clickListener)
                setOnDismissListener { dialog -> onDismiss(dialog) }
            }.run {
                val showDialog = show()
                dialog = showDialog
            }
        }

    }

    companion object {
        private const val TAG = "AutoPaymentGuideDialog"
    }
}

/*
 * Shows the automated-payment user notice and returns agree or disagree through onCallClick. Each
 * accepted show() inflates the layout, and bindContent turns the permission phrase in the body
 * into a tinted link that opens the privacy policy. A non-cancelable two-button dialog is then
 * built around that layout. A button press invokes the callback and dismisses, and the dismiss
 * listener clears the stored dialog so the next show() starts fresh.
 */
package app.prisavan.dialog

import alertdialog.DialogBuilder
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import colorutil.AttrColorUtil
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.R
import databinding.AutoPaymentUserNoticeBinding
import app.welmetec.DeepThinkerUtils
import app.guide.TextSpanClickHelper

/**
 * 展示关于自动化缴费的用户须知弹窗
 * */
class AutoPaymentUserNoticeDialog(
    private val context: Context,
    private val onCallClick: (Boolean) -> Unit
) {

    private var dialog: AlertDialog? = null

    /**
     * Starts at 0, so the first show() always passes the 500 ms debounce; it is updated only when
     * a call is accepted.
     */
    private var lastClickTime: Long = 0


    private val clickListener = DialogInterface.OnClickListener { dialog, which ->
        onButtonClick(dialog, which)
    }

    /**
     * 点击两个按钮的响应
     * @param dialog 弹窗自身
     * @param which -1：同意，-2：不同意
     * */
    private fun onButtonClick(dialog: DialogInterface?, which: Int) {
        when (which) {
            DialogInterface.BUTTON_NEGATIVE -> {
                // 不同意
                onCallClick(false)
            }
            DialogInterface.BUTTON_POSITIVE -> {
                // 同意
                onCallClick(true)
            }
        }
        // Reached for both buttons, so the notice closes on either answer after the callback has
        // run.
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
     * 展示dialog
     * */
    fun show() {
        val timeDiff = System.currentTimeMillis() - lastClickTime
        if (timeDiff < 500) {
            return
        }
        lastClickTime = System.currentTimeMillis()
        if (!isDialogShowing()) {
            LogUtil.logDebug(TAG, "show")
            val dialogView = AutoPaymentUserNoticeBinding.inflate(LayoutInflater.from(this.context)).apply {
                // The cast requires contentTv to be an AppCompatTextView at runtime; any other
                // type throws a ClassCastException during show().
                bindContent(this.contentTv as AppCompatTextView)
            }
            val alertDialog = DialogBuilder(context)
            alertDialog.apply {
                setView(dialogView.root)
                setNegativeButton(R.string.auto_payment_user_notice_un_agree, clickListener)
                setPositiveButton(R.string.auto_payment_user_notice_agree, clickListener)
                // Back presses and outside taps cannot dismiss it, so the only exits are the two
                // buttons, and each of them calls onCallClick.
                setCancelable(false)
                setOnDismissListener { dialog -> onDismiss(dialog) }
            }.run {
                val showDialog = show()
                dialog = showDialog
            }
        }

    }

    /**
     * The permission phrase is inserted into the formatted template and also passed as the span
     * target, so the clickable, popup-primary-colored region covers exactly the inserted phrase.
     */
    private fun bindContent(tvContent: AppCompatTextView) {
        val permission = context.getString(R.string.auto_payment_user_notice_content_permission)
        val content = String.format(
            context.getString(R.string.auto_payment_user_notice_content_permission_click),
            permission
        )
        TextSpanClickHelper().bind(
            tvContent,
            content,
            TextSpanClickHelper.TextSpanClickConfig(
                permission,
                AttrColorUtil.getAttrColor(context, com.support.appcompat.R.attr.couiColorPrimaryTextOnPopup),
                onClick = {
                    DeepThinkerUtils.openPrivacyPolicy(getContext())
                }
            )
        )
    }


    companion object {
        private const val TAG = "AutoPaymentUserNoticeDialog"
    }

    /**
     * 获取上下文
     * @return context
     * */
    fun getContext(): Context {
        return context
    }
}

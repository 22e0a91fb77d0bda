/*
 * Hosts a consent dialog and has no layout of its own: onCreate registers with
 * ActivityStackManager, then builds and shows the dialog. Allow tries to turn on the strengthen
 * switch and enables flash memory only if that succeeds. Reject, Back and dismissal all finish the
 * activity, either directly or through the dismiss listener. The message holds a privacy link that
 * opens PersonalPrivacyActivity, and the theme's primary color is logged each time the dialog is
 * shown.
 */
package com.oplus.gleanerservice.prisavan.privacy

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import activity.ActivityStackManager

import com.coloros.commons.LogUtil
import com.coloros.commons.SystemUtils
import com.oplus.gleanerservice.prisavan.R

import dialog.DialogBuilder

import ai.memory.AiMemoryChecker

import com.coloros.commons.utils.ResourceUtil

import span.LinkSpan

class PrivacyDialogActivity : AppCompatActivity() {

    /**
     * The dialog is kept so that onDestroy and onBackPressed can dismiss it; onDestroy clears it.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityStackManager.getInstance().addActivity(this)
        showPrivacyDialog()
    }

    private fun showPrivacyDialog() {
        // 输出当前主题的 couiColorPrimary
        logPrimaryColor()

        val builder = DialogBuilder(this)
        builder.setTitle(getString(R.string.privacy_dialog_title))
        builder.setMessage(buildMessage())
        builder.setPositiveButton(com.support.dialog.R.string.coui_allow_text, ::onAllowClicked, true)
        builder.setNegativeButton(com.support.dialog.R.string.coui_reject_text, ::onRejectClicked)
        // This listener finishes the activity, so any dismissal that reaches it also ends the
        // activity.
        builder.setOnDismissListener(::onDismissed)
        dialog = builder.show()
        // The message view is looked up after show, once the dialog content exists. The movement
        // method lets taps reach the link span, and the transparent highlight hides the tap
        // highlight.
        dialog?.findViewById<TextView>(android.R.id.message)?.let {
            it.movementMethod = LinkMovementMethod.getInstance()
            it.linksClickable = true
            it.highlightColor = Color.TRANSPARENT
        }
    }

    private fun buildMessage(): CharSequence {
        val paragraph1 = getString(R.string.privacy_dialog_description)
        // This is the same link paragraph as in BriretecStrengthenActivity, but it is joined with
        // one newline instead of a blank line.
        val paragraph2 = getString(R.string.briretec_service_content_3, getString(R.string.privacy_link))
        return buildMessageSpannable(StringBuilder().apply {
            append(paragraph1)
            append("\n")
            append(paragraph2)
        })
    }

    /**
     * 解析当前主题的 couiColorPrimary，输出资源 ID 及属性值。
     */
    private fun logPrimaryColor() {
        val typedValue = TypedValue()
        // With resolveRefs set to true, references are followed; resolved is false when the theme
        // lacks the attribute.
        val resolved = theme.resolveAttribute(com.support.appcompat.R.attr.couiColorPrimary, typedValue, true)
        if (!resolved) {
            LogUtil.d("PrivacyDialogActivity", "couiColorPrimary resolve FAILED")
            return
        }

        when {
            // This branch is checked first. A nonzero resourceId means the value came from a color
            // resource, which is read back through ResourceUtil. A literal color in the theme has
            // resourceId 0 and falls through to the next branch.
            typedValue.resourceId != 0 -> {
                val value = ResourceUtil.getColor(typedValue.resourceId)
                LogUtil.d(
                    "PrivacyDialogActivity",
                    "couiColorPrimary resId=0x${Integer.toHexString(typedValue.resourceId)}" +
                        " value=#${Integer.toHexString(value)}"
                )
            }

            typedValue.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT -> {
                LogUtil.d(
                    "PrivacyDialogActivity",
                    "couiColorPrimary direct=#${Integer.toHexString(typedValue.data)}"
                )
            }

            else -> {
                LogUtil.d(
                    "PrivacyDialogActivity",
                    "couiColorPrimary type=${typedValue.type} data=${typedValue.data}"
                )
            }
        }
    }

    /***
     * 为链接文本动态设置点击事件
     */
    private fun buildMessageSpannable(messageBuilder: StringBuilder): CharSequence {
        val tipLink = getString(R.string.privacy_link)
        val spannable = SpannableString(messageBuilder)

        // 跳转到个人信息保护界面
        val clickSpan = object : LinkSpan(this@PrivacyDialogActivity) {
            override fun onClick(widget: View) {
                LogUtil.d("PrivacyDialogActivity",
                    "clickSpan onclick, start PersonalPrivacyActivity")
                Intent(this@PrivacyDialogActivity,
                    PersonalPrivacyActivity::class.java).apply {
                    // Unlike BriretecStrengthenActivity, no from_boot_wizard extra is added here.
                    data = Uri.parse("app://com.oplus.gleanerservice")
                    startActivity(this)
                }
            }
        }

        // Only the first match becomes clickable; if there is no match, the message is shown as
        // plain text.
        val linkStart = messageBuilder.indexOf(tipLink)
        if (linkStart != -1) {
            LogUtil.d("PrivacyDialogActivity", "linkStart != -1")
            spannable.setSpan(
                clickSpan,
                linkStart,
                linkStart + tipLink.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        return spannable
    }

    override fun onDestroy() {
        super.onDestroy()
        // The dialog is dismissed before the reference is cleared, so its window does not outlive
        // the activity.
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
        }
        dialog = null
    }

    override fun onBackPressed() {
        // With the dialog open, Back closes it and finishes the activity; otherwise the default
        // Back handling runs.
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
            finish()
        } else {
            super.onBackPressed()
        }
    }

    private fun onAllowClicked(di: DialogInterface?, i: Int) {
        // Flash memory is enabled only after setStrengthenSwitchState reports success; a failure
        // is only logged.
        if (SystemUtils.setStrengthenSwitchState(this, true)) {
            AiMemoryChecker.setFlashMemoryEnabled(this, true)
        } else {
            LogUtil.d("PrivacyDialogActivity", "set Briretec strengthen state failed!!!")
        }
    }

    private fun onRejectClicked(di: DialogInterface?, i: Int) {
        // dismiss also triggers onDismissed, which calls finish as well.
        dialog?.dismiss()
        finish()
    }

    private fun onDismissed(di: DialogInterface?) {
        finish()
    }
}

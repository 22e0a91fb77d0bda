/*
 * Shows a statement page made of a toolbar, whose back arrow finishes the activity, and a text
 * built from three string paragraphs. The privacy link text inside the third paragraph is made
 * clickable. onCreate sets the layout and registers with ActivityStackManager. It then sets up the
 * toolbar, which also applies the immersive window flags, and then the text. A tap on the link
 * opens PersonalPrivacyActivity and tells it whether device setup is still incomplete.
 */
package com.oplus.gleanerservice.prisavan.privacy

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import activity.ActivityStackManager

import com.coloros.commons.LogUtil
import com.coloros.commons.SettingsUtils
import com.coui.appcompat.toolbar.COUIToolbar
import com.oplus.gleanerservice.prisavan.R
import com.oplus.wrapper.provider.Settings

import span.LinkSpan

import darkmode.DarkModeUtil

import version.OsVersionUtils

class BriretecStrengthenActivity : AppCompatActivity() {

    /**
     * This is passed to applyImmersiveWindow; nothing in this class changes it from false.
     */
    private var hideNavigation = false
    private lateinit var statementTv: TextView
    private lateinit var toolbar: COUIToolbar

    companion object {
        private const val TAG: String = "BriretecStrengthenActivity"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before the setup calls, because their findViewById lookups use !! and
        // would throw without this layout.
        setContentView(R.layout.activity_strengthen_more)
        ActivityStackManager.getInstance().addActivity(this)
        setupToolbar()
        setupStatementText()
    }

    private fun setupToolbar() {
        toolbar = findViewById<COUIToolbar>(R.id.strengthen_toolbar)!!
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val mActivity = this
        applyImmersiveWindow(mActivity, hideNavigation)
        toolbar.setNavigationOnClickListener {
            LogUtil.d(TAG, "setNavigationOnClickListener finish")
            finish()
        }
    }

    private fun setupStatementText() {
        statementTv = findViewById<TextView>(R.id.content_text)!!
        val paragraph1 = getString(R.string.briretec_service_content)
        val paragraph2 = getString(R.string.briretec_service_content_2)
        // The link text is formatted into this paragraph so that buildStatementSpannable can find
        // the same string later.
        val paragraph3 = getString(R.string.briretec_service_content_3, getString(R.string.privacy_link))
        val statement = StringBuilder().apply {
            append(paragraph1)
            append("\n\n")
            append(paragraph2)
            append("\n\n")
            append(paragraph3)
            // The trailing blank lines are added only when the first locale is not zh_CN.
            if (!isLocaleChinese()) {
                append("\n\n\n\n")
            }
        }
        val spannable = buildStatementSpannable(statement)

        statementTv.run {
            movementMethod = LinkMovementMethod.getInstance()
            text = spannable
        }
    }

    private fun isLocaleChinese(): Boolean {
        // Locale.toString gives forms such as zh_CN or zh_CN_#Hans, and the prefix matches both.
        // zh_TW, en_US and a missing locale all return false.
        val locale = resources.configuration.locales[0]?.toString() ?: return false
        LogUtil.d(TAG, "getLocaleHtml: get locale, locale is $locale")
        return locale.startsWith("zh_CN")
    }

    private fun isUserSetupIncomplete(): Boolean {
        val isUserSetupComplete = SettingsUtils.getSecureInt(baseContext.contentResolver,
            Settings.Secure.USER_SETUP_COMPLETE, 0)
        // A missing setting reads as the default 0, so it counts as incomplete.
        return isUserSetupComplete == 0
    }

    private fun applyImmersiveWindow(mActivity: Activity, isHideNavigation: Boolean) {
        mActivity.run {
            val window = this.window
            val decorView = window.decorView
            var newUiOptions = 1024
            // This assignment replaces all earlier flags of the decor view. The value is read back
            // so that later bits build on what the view actually holds.
            decorView.systemUiVisibility = newUiOptions
            window.statusBarColor = Color.TRANSPARENT
            newUiOptions = decorView.systemUiVisibility
            val androidSPI = OsVersionUtils.getVersion()
            // Version 0 passes this check, as does 6 and above. Otherwise only the first flag
            // value and the transparent status bar are applied.
            if (androidSPI >= 6 || androidSPI == 0) {
                this.window.addFlags(Integer.MIN_VALUE)
                newUiOptions = if (DarkModeUtil.isNightMode(this)) {
                    // 移除状态栏的深色字体
                    newUiOptions and (0x2000 or 0x0010).inv()
                } else {
                    // 添加状态栏的深色字体
                    newUiOptions or 0x2000
                }
                if (isHideNavigation) {
                    newUiOptions = newUiOptions or 0x0002
                }
                decorView.systemUiVisibility = newUiOptions
            }
        }
    }

    /***
     * 为链接文本动态设置点击事件
     */
    private fun buildStatementSpannable(statementBuilder: StringBuilder): CharSequence {
        val tipLink = getString(R.string.privacy_link)
        val spannable = SpannableString(statementBuilder)

        // 跳转到个人信息保护界面
        val clickSpan = object : LinkSpan(this@BriretecStrengthenActivity) {
            override fun onClick(widget: View) {
                LogUtil.d(TAG, "clickSpan onclick, start PersonalPrivacyActivity")
                val intent = Intent(this@BriretecStrengthenActivity,
                    PersonalPrivacyActivity::class.java).apply {
                    data = Uri.parse("app://com.oplus.gleanerservice")
                    // This is evaluated at click time, so it reflects the setup state when the
                    // link is tapped.
                    putExtra("from_boot_wizard", isUserSetupIncomplete())
                }
                startActivity(intent)
            }
        }

        // Only the first occurrence gets the span. If a translation lacks the link text, the
        // statement stays plain text.
        val linkStart = statementBuilder.indexOf(tipLink)
        if (linkStart != -1) {
            spannable.setSpan(
                clickSpan,
                linkStart,
                linkStart + tipLink.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        return spannable
    }
}

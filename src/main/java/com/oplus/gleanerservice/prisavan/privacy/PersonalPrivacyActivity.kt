/*
 * Shows a privacy policy page, loaded from a locale-specific HTML asset into a WebView, together
 * with a toolbar, a header placeholder, a loading animation and a divider that reacts to
 * scrolling. onCreate calls initViews, which binds the views, reads the boot-wizard flag and sets
 * up the toolbar and placeholder; loadPage then shows the loader, configures the WebView and loads
 * the asset. When progress reaches 100, the loader hides and the WebView is revealed by raising
 * its alpha from 0 to 1. Page script reaches native code through JsBridge to save text and to read
 * display and provider values. Saved text goes through DocumentUtils, and pendingContent is kept
 * so a later activity result can write it to a returned uri.
 */
package com.oplus.gleanerservice.prisavan.privacy

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout

import activity.ActivityStackManager
import darkmode.DarkModeUtil
import app.prisavan.tracking.FeatureSupportChecker
import app.prisavan.tracking.stripTrailingQuote
import app.prisavan.tracking.unescapeJava

import com.coloros.commons.LogUtil
import com.coloros.commons.SystemUtils
import com.coloros.commons.ui.SuperActivity
import com.coloros.commons.utils.DocumentUtils
import com.coui.appcompat.snackbar.COUISnackBar
import com.coui.appcompat.toolbar.COUIToolbar
import com.google.android.material.appbar.AppBarLayout
import com.oplus.anim.EffectiveAnimationView
import com.oplus.gleanerservice.prisavan.R

import kotlin.math.abs

/**
 * 个人隐私政策页面
 *
 */
@SuppressLint("ScreencaptureDetector")
class PersonalPrivacyActivity : SuperActivity() {
    // UI 相关视图成员（延迟赋值，避免空安全检查）
    private lateinit var rootView: ViewGroup
    private lateinit var webView: WebView
    private var toolbar: COUIToolbar? = null
    private var appBarLayout: AppBarLayout? = null
    private var placeHolder: View? = null
    private lateinit var loadingView: EffectiveAnimationView
    private lateinit var loadingContainer: RelativeLayout
    private var divider: View? = null
    private var dividerLayoutParams: ViewGroup.LayoutParams? = null

    // 下载显示的snackBar
    private var snackBar: COUISnackBar? = null
    // 业务相关成员
    private var pendingContent: String? = null
    /**
     * Read once from the launch intent in initViews. It chooses between a toast and a snackbar
     * after saving, and page script can query it.
     */
    private var fromBootWizard: Boolean = false
    // 其它配置与缓存成员
    private val alphaRangeOffset by lazy { resources.getDimensionPixelOffset(R.dimen.line_alpha_range_change_offset) }
    /**
     * Scroll distance that turns the divider's scroll fraction into a width change; lazy, so the
     * resource is read only on first use.
     */
    private val dividerWidthChangeOffset by lazy { resources.getDimensionPixelOffset(R.dimen.divider_width_change_offset) }
    private val commonMarginDouble by lazy { resources.getDimensionPixelOffset(R.dimen.common_margin) * 2 }
    /**
     * Stays 0 until the posted callback in initViews reads the divider's laid-out width.
     */
    private var dividerWidth = 0
    /**
     * Holds the raw scroll position only once it passes alphaRangeOffset; below that it is reset
     * to 0, so the divider width does not change yet.
     */
    private var scrollY = 0
    private var scrollFraction: Float = 0F
    private var webAlpha: Float = 0F
    /**
     * Alpha the WebView takes once loading completes; webAlpha is the starting value, so the page
     * stays hidden until then.
     */
    private var targetAlpha: Float = 1F
    /**
     * Runs once from onCreate after setContentView. Views must be bound before loadPage, because
     * loadPage configures webView and loads the page into it.
     */
    private fun initViews() {
        // 1) 绑定视图
        rootView = findViewById<ViewGroup>(R.id.root)!!
        toolbar = findViewById(R.id.toolbar)
        appBarLayout = findViewById(R.id.app_bar_layout)
        placeHolder = findViewById(R.id.place_holder)
        divider = findViewById(R.id.divider_line)
        loadingView = findViewById<EffectiveAnimationView>(R.id.full_loading_loadingView)!!
        loadingContainer = findViewById<RelativeLayout>(R.id.loading_container)!!

        // 2) 记录分隔线原始参数
        divider?.let {
            dividerLayoutParams = it.layoutParams
            // Posted because the width is still 0 before the first layout pass.
            it.post { dividerWidth = it.width }
        }

        // 3) 读取启动参数：是否来自新手引导
        runCatching {
            // A read failure is only logged, and the flag keeps its false default.
            fromBootWizard = intent.getBooleanExtra("from_boot_wizard", false)
        }.onFailure { th ->
            LogUtil.logErrorDetail(TAG, "getBooleanExtra failed:" + th.message)
        }

        // 4) 初始化 Toolbar
        toolbar?.let {
            it.setNavigationIcon(com.support.appcompat.R.drawable.coui_back_arrow)
            it.setNavigationContentDescription(androidx.appcompat.R.string.abc_action_bar_up_description)
            it.setNavigationOnClickListener { finish() }
            it.title = ""
            setSupportActionBar(it)
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Called again from onConfigurationChanged so the toolbar layout follows configuration
        // changes.
        updateToolbarLayout(toolbar, appBarLayout)

        // 5) 设置头部占位视图
        val placeHolderView = createPlaceHolderView()
        // Index 0 places the placeholder above the toolbar's other children inside the app bar.
        appBarLayout?.addView(placeHolderView, 0, placeHolderView.layoutParams)
        // Posted so measuredHeight is taken after the app bar has been measured with the new
        // child.
        appBarLayout?.post { syncPlaceHolderHeight() }
        webView = findViewById<WebView>(R.id.web_content)!!
        // 初始 WebView 配置与透明背景
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.alpha = 0F
        webView.settings.allowContentAccess = false

        // 6) 加载页面
        loadPage()
    }

    /**
     * The image view is only used as a spacer whose height comes from FeatureSupportChecker; it
     * gets no image.
     */
    private fun createPlaceHolderView(): View {
        val height: Int = FeatureSupportChecker.getPlaceHolderHeight(baseContext)
        return ImageView(baseContext).apply {
            scaleType = ImageView.ScaleType.FIT_XY
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        }
    }

    /**
     * Gives the content-side placeholder the app bar's measured height so the content starts below
     * the header; a null app bar gives 0.
     */
    private fun syncPlaceHolderHeight() {
        val height = appBarLayout?.measuredHeight
        placeHolder?.let {
            it.layoutParams.height = height ?: 0
            // Setting the same params object again makes the view apply the changed height.
            it.layoutParams = it.layoutParams
        }
    }

    /**
     * Every link the page tries to open comes here instead of loading inside the WebView.
     */
    private fun openUri(uri: Uri) {
        var data = uri.toString()
        if (data.startsWith("third://", true)) {
            data = data.replace("third://", "", true)
        }
        // Strings containing "#Intent" are parsed as intent URIs. Other strings containing "http"
        // get a VIEW intent built from the original uri, not from the stripped string. Anything
        // else is ignored.
        val intent = when {
            data.contains("#Intent") -> {
                runCatching { Intent.parseUri(data, 0) }
                    .onFailure { e -> LogUtil.logDebug(TAG, "parseUri failed: ${e.message}") }
                    .getOrNull()
            }
            data.contains("http") -> Intent(Intent.ACTION_VIEW, uri)
            else -> null
        }
        if (intent != null) {
            // A failed start, for example when no app handles the intent, is only logged.
            runCatching { startActivity(intent) }
                .onFailure { e -> LogUtil.logDebug(TAG, "startActivity failed: ${e.message}") }
                .getOrNull()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        LogUtil.logDebug(TAG, "initWebView")
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                request?.url?.let { uri ->
                    openUri(uri)
                }
                // Returning true for every request keeps the WebView on the local asset.
                return true
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                LogUtil.logDebug(TAG, "onConsoleMessage:${consoleMessage?.lineNumber()}: ${consoleMessage?.message()}")
                return true
            }

            // At 100 the loader is hidden and the reveal is delayed by 100 ms. Before that, the
            // page stays at alpha 0.
            override fun onProgressChanged(webView: WebView?, newProgress: Int) {
                if (newProgress == 100) {
                    hideLoadingView()
                    this@PersonalPrivacyActivity.webView.postDelayed({ updateWebViewAlpha() }, 100)
                }

            }

            private fun updateWebViewAlpha() {
                webView.alpha = targetAlpha
            }

        }
        // forceDark is chosen once, here, from the night-mode state when the page loads.
        webView.settings.apply {
            javaScriptEnabled = true
            allowFileAccess = false
            loadsImagesAutomatically = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            textZoom = 100
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            forceDark = if (DarkModeUtil.isNightMode(this@PersonalPrivacyActivity)) WebSettings.FORCE_DARK_ON else WebSettings.FORCE_DARK_OFF
            useWideViewPort = true
            loadWithOverviewMode = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        }
        webView.isHorizontalScrollBarEnabled = false
        webView.isVerticalScrollBarEnabled = false
        // Page script sees this bridge as the global object android_native.
        webView.addJavascriptInterface(JsBridge(), "android_native")
        // 打开WebView的长按监听
        webView.isLongClickable = true
        // webAlpha is 0, so the page stays hidden until onProgressChanged reveals it.
        webView.alpha = webAlpha
    }

    /**
     * The loader is shown first so it covers the page while the WebView is set up and the asset
     * loads.
     */
    private fun loadPage() {
        showLoadingView()
        initWebView()
        webView.loadUrl(getLocaleHtmlPath())
        webView.setOnScrollChangeListener { view, scrollX, scrollY, oldScrollX, oldScrollY ->
            onScrollChanged(view, scrollX, scrollY, oldScrollX, oldScrollY)
        }
    }

    // 判断 assets/html 下是否存在该文件
    private fun isAssetExists(path: String): Boolean {
        return assets.list("html")?.any {
            path.contains(it).also { sign -> if (sign) {
                LogUtil.logDebug("PersonalPrivacyActivity", "isFileExistsInAsset:true, path = $path")
            } }
        } == true
    }


    private fun onScrollChanged(view: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        divider?.let { updateDividerAlpha(scrollY) }
    }

    /**
     * Example with alphaRangeOffset 100, dividerWidthChangeOffset 50, commonMarginDouble 32 and
     * dividerWidth 300. At scrollY 40, alpha is 0.4 and the width stays 300. At scrollY 150, alpha
     * is capped at 1.0, the fraction is 3.0 and the width becomes 396.
     */
    private fun updateDividerAlpha(scrollY: Int) {
        val scroll = if (scrollY > alphaRangeOffset) alphaRangeOffset else scrollY
        divider?.alpha = abs(scroll) / alphaRangeOffset.toFloat()
        // Below the alpha range the stored scroll is 0, so the divider changes width only after it
        // is fully opaque.
        this.scrollY =if (scrollY > alphaRangeOffset) scrollY else 0
        scrollFraction = abs(this.scrollY) / dividerWidthChangeOffset.toFloat()
        // Keeps adding width as scrolling continues, because the fraction has no upper cap.
        dividerLayoutParams?.width = (dividerWidth + commonMarginDouble * scrollFraction).toInt()
        divider?.layoutParams = dividerLayoutParams
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, com.support.appcompat.R.anim.coui_close_slide_exit)
    }

    /**
     * Called from JsBridge on the UI thread. The tips are shown only after a direct save; on
     * failure, the MediaStore path is taken instead and no tips are shown here.
     */
    fun saveToDocument(content: String) {
        // 调用储存内容到本地文件夹
        val fileName =
            getString(R.string.briretec_service_personal_privacy_policy_item) + "_" + getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".txt"
        // Kept so that a result with request code 255 can write this same text to the uri it
        // returns.
        pendingContent = content
        var isSuccess = false
        runCatching {
            DocumentUtils.instance.saveDocument(this, fileName, content)
            isSuccess = true
        }.onFailure {
            LogUtil.logDebug(TAG, "write document failed: ${it.message}")
            LogUtil.logDebug(TAG, "so, use media store")
            // 使用 mediaStore
            DocumentUtils.instance.saveToMediaStore(this, fileName)
        }
        if (isSuccess) {
            LogUtil.logDebug(TAG, "save document success then show tips")
            showSaveTips()
        }
    }

    /**
     * A null uri makes the snackbar action open the document location through openDocument; a
     * given uri opens that file directly.
     */
    fun showSaveTips(uri: Uri? = null) {
        LogUtil.logDebug(TAG, "showTips: fromBootWizard=$fromBootWizard")
        snackBar?.dismiss()
        // In the boot wizard, a toast is shown instead of the snackbar and its action.
        if (fromBootWizard) {
            showToast(getString(R.string.save_html_toast))
        } else {
            // The snackbar is created after a 200 ms delay and stays up for 2000 ms.
            rootView.postDelayed({
                snackBar = COUISnackBar.make(rootView, getString(R.string.toast_save_finish), 2000)
                snackBar?.setOnAction(R.string.view_detail) {
                    // 打开保存的文件
                    if (uri != null) {
                        DocumentUtils.instance.viewDocument(this, uri)
                    } else {
                        DocumentUtils.instance.openDocument(this, null)
                    }
                }
                snackBar?.show()
            }, 200)
        }

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateToolbarLayout(toolbar, appBarLayout)
    }

    /**
     * The layout must be set before initViews binds views by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_privacy)
        ActivityStackManager.getInstance().addActivity(this)
        setTitle("")
        initViews()
        LogUtil.logDebug(TAG, "fontSales : " + resources.configuration.fontScale)
    }

    /**
     * The snackbar is dismissed and the WebView is torn down before the superclass's onDestroy.
     */
    override fun onDestroy() {
        snackBar?.dismiss()
        webView.stopLoading()
        webView.clearHistory()
        webView.removeAllViews()
        webView.destroy()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Bridge methods can be called off the UI thread, so download posts its work with
     * runOnUiThread; the getters only read resources and fields.
     */
    inner class JsBridge {
        @JavascriptInterface
        fun download(content: String?) {
            runOnUiThread {
                saveDownloadedContent(content)
            }
        }

        private fun saveDownloadedContent(content: String?) {
            // Null content from the page is ignored. Otherwise the text is unescaped and a
            // trailing quote is stripped before saving.
            content?.let {
                // 反转义后去除末尾多余的引号再保存
                saveToDocument(it.unescapeJava().stripTrailingQuote())
            }
        }

        @JavascriptInterface
        fun getProviderInfo(): String {
            // Picks a provider string by product brand: two brand values have their own strings,
            // and every other value gets the default string.
            return when (SystemUtils.productBrand) {
                "REALME" -> resources.getString(com.oplus.gleanerservice.prisavan.R.string.provider_info_block_realme_local)
                "ONEPLUS" -> resources.getString(com.oplus.gleanerservice.prisavan.R.string.provider_info_block_one_plus_local)
                else -> resources.getString(com.oplus.gleanerservice.prisavan.R.string.provider_info_block_oppo_local)
            }
        }

        @JavascriptInterface
        fun fromBootWizardOrNot(): Boolean {
            LogUtil.logDebug(TAG, "fromBootWizard：$fromBootWizard")
            return fromBootWizard
        }

        @JavascriptInterface
        fun getFontScale(): Float {
            return resources.configuration.fontScale
        }

        @JavascriptInterface
        fun getUIMode(): Int {
            return resources.configuration.uiMode
        }
    }


    /**
     * Maps the first configured locale to one of four page names. For example, "zh_TW_#Hant" gives
     * zh_TW, "en_GB" falls to en_US, and a null locale keeps zh_CN.
     */
    private fun getLocaleHtmlPath(): String {
        val language = resources.configuration.locales[0]?.toString()
        var locale = "zh_CN"
        if (language != null) {
            LogUtil.logDebug(TAG, "getLocaleHtml: get locale, locale is $language")
            // Checks run in order and use contains, so longer locale strings still match their
            // language and region part.
            when {
                language.contains("zh_HK") -> locale = "zh_HK"
                language.contains("zh_TW") -> locale = "zh_TW"
                language.contains("en_US") -> locale = "en_US"
                language.contains("zh_CN") -> locale = "zh_CN"
                else -> locale = "en_US"
            }
        }
        val result = "file:///android_asset/html/privacy_$locale.html"
        // Falls back to the zh_CN page when no listed asset name matches the built path.
        return if (isAssetExists(result)) result else {
            LogUtil.logDebug(TAG, "getLocaleHtml: path not exists, path is $result")
            "file:///android_asset/html/" + "privacy_zh_CN.html"
        }
    }
    /**
     * Results that are not RESULT_OK, or that have no uri, are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) {
            return
        }
        val uri = data?.data
        when (requestCode) {
            // Writes the text kept by saveToDocument to the returned uri and shows the tips only
            // if the write reports success; nothing is written when no text is pending.
            255 -> {
                if (uri != null) {
                    pendingContent?.let {
                        if (DocumentUtils.instance.writeDocument(this, uri, it)) {
                            showSaveTips(uri)
                        }
                    }

                }
            }

            // Opens the document at the returned uri.
            65535 -> {
                if (uri != null) {
                    DocumentUtils.instance.openDocument(this, uri)
                }
            }
        }
    }

    private fun showLoadingView() {
        loadingView.clearAnimation()
        loadingView.visibility = View.VISIBLE
        loadingContainer.visibility = View.VISIBLE
        loadingView.setImageAssetsFolder("images")
        // Posted so the animation is set and started after the view is attached and laid out.
        loadingView.post {
            loadingView.setAnimation(loadingView.resources.getString(com.support.appcompat.R.string.coui_loading_rotating_json))
            loadingView.playAnimation()
        }
    }

    /**
     * Called when progress reaches 100; it stops the animation and removes the loader and its
     * container from layout.
     */
    private fun hideLoadingView() {
        loadingView.cancelAnimation()
        loadingView.visibility = View.GONE
        loadingContainer.visibility = View.GONE
    }

    companion object {
        private const val TAG = "PersonalPrivacyActivity"
    }
}

/*
 * Starts an HTML extraction of a WebView region (specific_type 0). It makes sure the
 * SmartReadEngine instance is initialised, creates a time-named file in the app's files directory
 * and opens it read-write as a ParcelFileDescriptor. It sends that descriptor in the request
 * bundle so the extraction side can write its output into the file. A WebQuaroTiaCallback gets the
 * descriptor and the file, reads the file back and calls releaseEngine, so initEngine and
 * releaseEngine bracket each request through the initialized flag. The callback also reads
 * excludedPackages when it decides whether to report a URL.
 */
package app.extract2

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import com.coloros.commons.utils.OplusActivityManagerUtils
import com.oplus.gleanerservice.prisavan.framework.ability.extract.ArticleContent
import com.oplus.gleanerservice.prisavan.framework.ability.extract.ExtractParam
import com.oplus.gleanerservice.prisavan.framework.ability.extract.IContentExtract
import com.oplus.gleanerservice.smart.read.SmartReadEngine
import com.oplus.viewextract.ViewExtractSDK
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/** Extract pagesections encapsulated in 'webView' */
class WebQuaroTia(context: Context) : IContentExtract(context) {
    /** smart read engine */
    private var engine = SmartReadEngine.getInstance().apply {
        setLogEnabled(LogUtil.sInitialized)
    }

    /** whether the engine is initialized */
    private val initialized = AtomicBoolean(false)

    /** exclude application lists */
    internal val excludedPackages = arrayListOf(
        "com.hupu.games"
    )

    /** release engine */
    fun releaseEngine() {
        // Called by WebQuaroTiaCallback after every handled result, so the next startExtract
        // initialises the engine again.
        if (initialized.get()) {
            LogUtil.logInfo(TAG, "release source!!")
            engine.release()
            initialized.set(false)
        }
    }

    /** init engine */
    private fun initEngine() {
        // The flag is set even when no current context is available and initialize was skipped, so
        // no retry happens until releaseEngine clears it.
        if (!initialized.get()) {
            val currentTime = System.currentTimeMillis()
            BaseApplication.getCurrentContext()?.let { curContext ->
                engine.initialize(curContext)
            }
            initialized.set(true)
            LogUtil.logInfo(
                TAG, "init cost all time = ${System.currentTimeMillis() - currentTime}",
            )
        }
    }

    /**
     * start extract
     *
     * @param componentName component name
     * @param extractParam extract param
     * @param callBack call back
     */
    override fun startExtract(
        componentName: ComponentName?,
        extractParam: ExtractParam?,
        callBack: ((Int, ArticleContent?) -> Unit)?,
    ) {
        LogUtil.logDebug(TAG, "startContentCollection: componentName = $componentName, " +
            "componentName?.className: ${componentName?.className}")
        initEngine()
        // The name is the current time in milliseconds plus ".txt". The file lives until the
        // callback deletes it, or until the catch below deletes it.
        val fileName = "${System.currentTimeMillis()}.txt"
        val cacheFile = File(context.applicationContext.filesDir, fileName)
        val readWritePFD = ParcelFileDescriptor.open(
            cacheFile,
            ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE,
        )

        val webBundle = Bundle()
        webBundle.putInt(KEY_SPECIFIC_TYPE, PRIOR_WEB_VIEW)
        // For BAIDU_PACKAGE the short class name is used, which is relative to the package when
        // the class lives inside it. For any other package the full class name is used, and with
        // no component the top activity is used.
        var activityName = if (componentName?.packageName == BAIDU_PACKAGE) {
            componentName.shortClassName
        } else {
            componentName?.className
        } ?: OplusActivityManagerUtils.getTopActivityClassName()
        // gmail extract exception
        if (componentName?.className == GMAIL_CONVERSATION_ACTIVITY) {
            // For the conversation-list activity, the request names the WebView class to target
            // and is sent to GMAIL_MAIL_ACTIVITY instead.
            webBundle.putString(KEY_SPECIFIC_CLASS, GMAIL_WEB_VIEW)
            activityName = GMAIL_MAIL_ACTIVITY
        }

        webBundle.putInt(KEY_RESULT_TYPE, RESULT_HTML)
        webBundle.putParcelable(KEY_FILE_DESCRIPTOR, readWritePFD)

        LogUtil.logDebug(TAG, "startContentCollection: activityName = $activityName, " +
            "webBundle: $webBundle")

        // If the reflective call throws, no callback will close the descriptor or remove the file.
        // Both are cleaned up here before the exception is rethrown to the caller.
        try {
            ViewExtractSDK::class.java.getMethod("requestSpecificQuaroTia",
                ViewExtractSDK.OnExtractViewTreeCallback::class.java,
                Bundle::class.java,
                String::class.java).invoke(null, WebQuaroTiaCallback(callBack, this, readWritePFD,
                cacheFile, componentName, ), webBundle, activityName,
            )
        } catch (e: Exception) {
            runCatching { readWritePFD.close() }
            cacheFile.delete()
            throw e
        }
    }

    private companion object {
        const val TAG = "WebQuaroTia"
        const val KEY_SPECIFIC_TYPE = "specific_type"
        /**
         * Key: Result type
         */
        const val KEY_RESULT_TYPE = "resultType"
        const val RESULT_HTML = 0
        const val PRIOR_WEB_VIEW = 0
        const val KEY_FILE_DESCRIPTOR = "parcel_file_descriptor"
        const val GMAIL_CONVERSATION_ACTIVITY =
            "com.google.android.gm.ConversationListActivityGmail"
        const val GMAIL_MAIL_ACTIVITY = "com.google.android.gm.ui.MailActivityGmail"
        const val KEY_SPECIFIC_CLASS = "specific_class"
        const val GMAIL_WEB_VIEW = "com.android.mail.browse.ConversationWebView"
        const val BAIDU_PACKAGE = "com.baidu.searchbox"
    }

}

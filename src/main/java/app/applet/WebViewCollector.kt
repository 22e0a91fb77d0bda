/*
 * Extracts a named view's text through QuaroTiaHelper and passes it to the callback as 1 with an
 * Out, or -1 with null when there is no text or the callback throws. Result types other than 3
 * also get a new output file.
 */
package app.applet

import android.content.Context
import app.launch.ObserveLog
import com.oplus.ixvitor.collect.ICollector
import java.io.File
import quarotia.QuaroTiaHelper

class WebViewCollector :
    ICollector<WebViewCollector.In, WebViewCollector.Out>() {

    data class In(val context: Context, val name: String?, val resultType: Int) : ICollector.In()
    data class Out(val resultText: String) : ICollector.Out()

    override fun collect(
        param: In,
        callBack: (Int, Out?) -> Unit
    ) {
        /**
         * Output files go in the app's filesDir, named by the current millisecond plus a random
         * 1000–9999 suffix, so calls in the same millisecond rarely share a name.
         */
        val context = param.context.applicationContext
        // No cache file is written for result type 3
        val webViewCacheFile =
            if (param.resultType == 3) null else File(context.filesDir,
                "${System.currentTimeMillis()}_${(1000..9999).random()}.txt"
            )
        ObserveLog.debug(TAG, "WebViewCollector file path : $webViewCacheFile")

        /**
         * A null name is passed as an empty string, and the bundle lambda adds specific_type 0 and
         * the requested resultType.
         */
        QuaroTiaHelper.extractSpecificView(param.name.orEmpty(), webViewCacheFile, {
            it.putInt("specific_type", 0)
            it.putInt("resultType", param.resultType)
        }, { _, text ->
            if (text != null) {
                // Report an error if delivering the result itself fails
                runCatching {
                    callBack(1, Out(text))
                }.onFailure {
                    callBack(-1, null)
                }
            } else {
                callBack(-1, null)
            }
        })
    }

    companion object {
        private const val TAG = "WebViewCollector"
    }
}

/*
 * Turns an extracted view into mini program launch data: collect hands the input name and a fresh
 * output file to QuaroTiaHelper.extractSpecificView, whose callback passes the result text to
 * buildResult. buildResult reads one JSON object from that text, looks up the origId through
 * findApplet, and builds a deep link from it and the route and query. findApplet keeps the parsed
 * asset list in the companion, so every instance shares it. The caller's callBack gets RTN_SUCCESS
 * with a CollectResult, or RTN_FAILED with null when no text arrives or parsing throws.
 */
package app.applet

import android.content.Context
import android.net.Uri
import android.util.Log
import app.launch.ObserveLog
import app.observe.config.AppletData2
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.oplus.ixvitor.collect.ICollector
import org.json.JSONArray
import org.json.JSONObject
import quarotia.QuaroTiaHelper
import java.io.File
import java.util.regex.Pattern

class AppletWechatExtractor  : ICollector<AppletWechatExtractor.CollectInput, AppletWechatExtractor.CollectResult>() {

    companion object {
        private const val TAG = "AppletWechatExtractor"
        private const val RTN_SUCCESS = 1
        private const val RTN_FAILED = -1

        private var appletList: List<AppletData2>? = null

        /**
         * Searches the cached list first; on a miss, including the first call, it re-reads and
         * re-parses the asset, replaces the cache and searches again. Any throwable, such as a
         * missing asset or bad JSON, is logged and gives null.
         */
        fun findApplet(context: Context, appletId: String): AppletData2? {
            try {
                return appletList?.firstOrNull { it.id == appletId } ?: run {
                    context.assets?.open("flashNote/applet-wechat-config.json")?.use { stream ->
                        val content = stream.bufferedReader().use { it.readText() }
                        val type = object : TypeToken<List<AppletData2>>() {}.type
                        appletList = Gson().fromJson<List<AppletData2>>(content, type)
                        appletList?.firstOrNull { it.id == appletId }
                    }
                }
            } catch (e: Throwable) {
                Log.e("AppletWechatExtractor", "getAppletOriginalId error: ${e.message}", e)
                return null
            }
        }
    }

    data class CollectInput(val context: Context,val name: String?) : ICollector.In()
    data class CollectResult(
        val appletAppId: String?,
        val appletPage: String?,
        val appletParams: String?,
        val appletUrl: String?,
        var appletAppLink: String?,
        val appletText: String?
    ) : ICollector.Out()

    override fun collect(param: CollectInput, callBack: (Int, CollectResult?) -> Unit) {
        val applicationContext = param.context.applicationContext
        /**
         * The output file name joins the current millisecond time and a random number from 1000 to
         * 9999, e.g. 123_4821.txt, so calls made close together get different names.
         */
        QuaroTiaHelper.extractSpecificView(
            param.name.orEmpty(),
            File(
                applicationContext.filesDir,
                "${System.currentTimeMillis()}_${(1000..9999).random()}.txt"
            ),
            {
                it.putInt("resultType", 5)
                it.putBoolean("enable_view_group", true)
            },
            { _, resultText ->
                ObserveLog.debug(TAG, "collect: resultText length = ${resultText?.length}")
                // A null text and any exception from buildResult both end in RTN_FAILED with a
                // null result.
                if (resultText != null) {
                    try {
                        val result = buildResult(applicationContext, resultText)
                        callBack.invoke(RTN_SUCCESS, result)
                    } catch (e: Exception) {
                        ObserveLog.errorWithThrowable(TAG, "startExtract callback error", e)
                        callBack.invoke(RTN_FAILED, null)
                    }
                } else {
                    callBack.invoke(RTN_FAILED, null)
                }
            }
        )
    }

    /**
     * Pattern.matches needs the whole string to match, and '.' skips line breaks by default, so
     * only text that starts with '[' and ends with ']' with no line break in it counts as an
     * array.
     */
    fun isJsonArray(str: String): Boolean = Pattern.matches("^\\[.*\\]$", str)

    private fun buildResult(context: Context, resultText: String): CollectResult {
        var resultTextParse = resultText
        if (isJsonArray(resultTextParse)) {
            val jsonArray = JSONArray(resultTextParse)
            // With several entries the last one is used; an empty array makes get(0) throw, which
            // collect turns into RTN_FAILED.
            if (jsonArray.length() > 1) {
                resultTextParse = jsonArray.get(jsonArray.length() - 1).toString() //选用最后一个结果
            } else {
                resultTextParse = jsonArray.get(0).toString()
            }
        }
        val json = JSONObject(resultTextParse)
        // optString gives an empty string for a missing key, so these values are never null.
        val appletAppId = json.optString("wechat_appId") // 小程序appid
        val appletPage = json.optString("wechat_route") // 小程序path
        val appletParams = json.optString("wechat_query") // 小程序传参
        val appletUrl = json.optString("href") // 小程序链接
        val appletText = json.optString("innerText")
        //小程序userName
        val appletUserName = findApplet(context, appletAppId)?.origId ?: ""
        //拼接小程序启动deeplink
        val appletAppLinkSb = StringBuilder()
        // If the appId has no entry the userName stays empty; the route is encoded with '/' kept,
        // so pages/index stays as it is.
        appletAppLinkSb.append("http://deeplink.example/pullWXMiniProgram?userName=")
            .append(appletUserName)
            .append("&path=")
            .append(Uri.encode(appletPage, "/"))
        // The query is joined after the path with '?', its '&' and other reserved characters
        // encoded, so path pages/index with query id=3&t=1 gives ...&path=pages/index?id=3%26t=1.
        if (appletParams.isNotEmpty()) {
            appletAppLinkSb.append("?")
            appletAppLinkSb.append(Uri.encode(appletParams, "="))
        }
        val appletAppLink = appletAppLinkSb.toString()

        return CollectResult(appletAppId, appletPage, appletParams, appletUrl, appletAppLink, appletText)
    }
}

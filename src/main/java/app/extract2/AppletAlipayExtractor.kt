/*
 * Builds an ArticleContent for the mini app shown in the foreground activity, using two reflective
 * calls into the view extractor. startExtract first asks for the app id and page URI, derives a
 * page path and a deep link, and looks the id up through findApplet, which falls back to a bundled
 * JSON asset when no applet list was passed in. The applet's linkRule decides which of the deep
 * link and the page URI are kept, and a dataTextRule of 1 chains into requestTextExtract, which
 * has the page text written to a temporary file and reads a title and body from it. Both steps
 * fill the shared article field and finish through the caller's callback, with 1 for success and
 * -1 for failure.
 */
package app.extract2

import android.app.assist.AssistStructure
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Log
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import com.coloros.commons.utils.OplusActivityManagerUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.oplus.gleanerservice.prisavan.framework.ability.extract.AppletData
import com.oplus.gleanerservice.prisavan.framework.ability.extract.ArticleContent
import com.oplus.gleanerservice.prisavan.framework.ability.extract.ExtractParam
import com.oplus.gleanerservice.prisavan.framework.ability.extract.IContentExtract
import com.oplus.os.OplusBuild
import com.oplus.viewextract.ViewExtractSDK
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

/**
 * State kept across calls is applets, which every startExtract overwrites from its param, and
 * article, which every startExtract replaces and both callbacks then fill.
 */
class AppletAlipayExtractor(context: Context) : IContentExtract(context) {
    override fun startExtract(
        componentName: ComponentName?,
        extractParam: ExtractParam?,
        callBack: ((Int, ArticleContent?) -> Unit)?
    ) {
        LogUtil.logDebug(TAG, "start AppletAlipayExtractor: componentName = $componentName, componentName?.className: ${componentName?.className}")
        LogUtil.logWarn(TAG, "SDK_VERSION: ${OplusBuild.VERSION.SDK_VERSION}")
        // Below SDK_VERSION 37 it returns without invoking the callback, so the caller gets no
        // result at all in that case.
        if(OplusBuild.VERSION.SDK_VERSION<37){
            LogUtil.logWarn(TAG, "now version Less than OS16")
            return
        }
        // A null or empty list here makes findApplet load the bundled asset instead.
        applets = extractParam?.appletList
        // Each extraction reports an article of its own.
        article = ArticleContent()
        LogUtil.logDebug(TAG, "appletlist: ${extractParam?.appletList}")
        // Without a component name, the top activity's name is passed as the extraction target.
        val activityName = componentName?.className ?: OplusActivityManagerUtils.getTopActivityComponentName()
        // Ask the view extractor for the current mini app's id and page URI
        val webBundle = Bundle()
        webBundle.putInt("specific_type", 5)
        webBundle.putString("mini_app_type", "ali_mini_app")
        webBundle.putString("app_id", "appId")
        webBundle.putString("get_current_app", "getCurrentApp")
        webBundle.putString("get_active_page", "getActivePage")
        webBundle.putString("get_page_uri", "getPageURI")
        LogUtil.logDebug(TAG, "getAppletUrl: webBundle: $webBundle")
        val viewSdkClazz = ViewExtractSDK::class.java
        // The method is looked up by name with exactly these parameter types; if the SDK has no
        // such method, getMethod throws NoSuchMethodException.
        val requestSpecificQuaroTiaMethod = viewSdkClazz.getMethod("requestSpecificQuaroTia", ViewExtractSDK.OnExtractViewTreeCallback::class.java, Bundle::class.java, String::class.java)
        // A null receiver means requestSpecificQuaroTia is called as a static method.
        // Reflection failures here are not caught and reach the caller.
        requestSpecificQuaroTiaMethod.invoke(
            null,
            object : ViewExtractSDK.OnExtractViewTreeCallback {
                override fun onViewAssistStructureCallBack(assistStructure: AssistStructure) {
                    LogUtil.logDebug(TAG, "onViewAssistStructureCallBack")
                }

                override fun onError(err: Int) {
                    LogUtil.logErrorDetail(TAG, "onHandleAssistData: onError:$err ")
                    // An extractor error ends this extraction with -1 and no article.
                    callBack?.invoke(-1, null)
                }

                override fun onHandleAssistData(bundle: Bundle?) {
                    LogUtil.logDebug(TAG, "getAppletUrl onHandleAssistData: bundle: $bundle")
                    // get applet Url
                    try {
                        val resultBundle = bundle?.getBundle("result")
                        if (bundle != null) {
                            LogUtil.logDebug(TAG, "getAppletUrl onHandleAssistData: result: $resultBundle")
                        }
                        resultBundle?.let { result ->
                            result.getBoolean("result", false).let {
                                LogUtil.logDebug(TAG, "getAppletUrl onHandleAssistData: htmlResult: $it")
                                val text = result.getString("text")
                                // text must hold a JSON object; a null or malformed text throws,
                                // and the catch below turns that into -1.
                                val jsonObject = JSONObject(text)
                                // optString yields an empty string when app_id is missing, which
                                // the isEmpty check below relies on.
                                val appId = jsonObject.optString("app_id")
                                val appletUrl = jsonObject.optString("page_uri")
                                LogUtil.logDebug(TAG, "getAppletUrl onHandleAssistData: url: $appletUrl")
                                // For a page_uri of "base#pages/home?id=5", the part after the
                                // last "#" is "pages/home?id=5" and the path before "?" is
                                // "pages/home"; without "#" the whole URI is used.
                                val pagePath = appletUrl.split("#").last().split("?").first()
                                // substringAfter gives an empty query when there is no "?". For
                                // example, "a=1&b=2" encodes to "a%3D1%26b%3D2".
                                val systemUrl = URLEncoder.encode(appletUrl.substringAfter("?", ""), "UTF-8")
                                article.appletId = appId
                                // For appId 20000067 the page goes into a url parameter, for every
                                // other id into a page parameter; with an empty query the link
                                // still ends in "?", as in "...&page=pages/home?".
                                val zfbAppLink = if (appId == "20000067") {
                                    "${"alipays://platformapi/startapp?appId=$appId" + "&url="}$pagePath?$systemUrl"
                                } else {
                                    "${"alipays://platformapi/startapp?appId=$appId" + "&page="}$pagePath?$systemUrl"
                                }
                                // The link is built first but discarded here when the id is empty.
                                if (appId.isEmpty()) {
                                    callBack?.invoke(-1, null)
                                } else {
                                    // applet is null when the id is not in the list or the config
                                    // could not be read, and then falls into the else branches
                                    // below.
                                    val applet = findApplet(appId)
                                    // linkRule 1 keeps only the deep link, 2 only the page URI, 3
                                    // both, and any other value or a null applet clears both.
                                    if (applet?.linkRule == 1) {
                                        article.zfbAppLink = zfbAppLink
                                        article.url = ""
                                    } else if (applet?.linkRule == 2) {
                                        article.zfbAppLink = ""
                                        article.url = appletUrl
                                    } else if (applet?.linkRule == 3) {
                                        article.zfbAppLink = zfbAppLink
                                        article.url = appletUrl
                                    } else {
                                        article.zfbAppLink = ""
                                        article.url = ""
                                    }
                                    article.pagePath = pagePath
                                    // With dataTextRule 1 the callback is left to
                                    // requestTextExtract, which reports after the text step;
                                    // otherwise the article is reported now, with links and page
                                    // path only.
                                    if (applet?.dataTextRule == 1) {
                                        requestTextExtract(componentName, callBack)
                                    } else {
                                        callBack?.invoke(1, article)
                                    }
                                }
                            }
                        } ?: run {
                            // Reached only when the bundle or its "result" bundle is missing.
                            callBack?.invoke(-1, null)
                        }
                    } catch (e: Throwable) {
                        // Any throw in parsing or lookup, including a failure inside
                        // requestTextExtract before its request is sent, ends with -1.
                        LogUtil.logErrorDetail(TAG, "getAppletUrl onHandleAssistData: Error: ${e.message}")
                        callBack?.invoke(-1, null)
                    }
                }
            },
            webBundle,
            activityName
        )
    }

    /**
     * Either the list from the extract param or the list findApplet parsed from the asset.
     */
    var applets: List<AppletData>? = null
    /**
     * The article of the current extraction, new on each startExtract.
     */
    private var article = ArticleContent()

    /**
     * A named TypeToken subclass keeps the List<AppletData> element type, which Gson needs to
     * build AppletData items.
     */
    class AppletListType : TypeToken<List<AppletData>>()

    /**
     * Returns the applet whose id equals appletId, or null when there is none or loading fails.
     */
    fun findApplet(appletId: String): AppletData? {
        try {
            return if(applets.isNullOrEmpty()) {
                val context = BaseApplication.getCurrentContext()
                // A null context gives a null stream, and the !! below then throws into the catch.
                val stream = context?.assets?.open("flashNote/applet-alipay-config.json")
                val reader = BufferedReader(InputStreamReader(stream!!))
                val sb = StringBuilder()
                var line: String?
                reader.use {
                    // readLine drops line breaks, so lines are joined without separators; JSON
                    // treats those breaks as whitespace, so the content parses the same.
                    while (reader.readLine().also { line = it } != null) {
                        sb.append(line)
                    }
                }
                val data = Gson().fromJson<List<AppletData>>(sb.toString(), AppletListType().type)
                // Caches the parsed list for later lookups, though the next startExtract resets
                // applets from its param, so a null param makes the asset load again.
                applets = data
                data?.find {
                    it.id == appletId
                }
            }else{
                applets?.find {
                    it.id == appletId
                }
            }
        } catch (e:Throwable){
            // A missing asset or malformed JSON ends here with null, so the extraction keeps no
            // links and fetches no text.
            Log.e(TAG, "getAppletOriginalId error: ${e.message}", e)
            return null
        }
    }
    /**
     * Holds the most recent extracted body text.
     */
    private var text = ""
    private fun requestTextExtract(componentName: ComponentName?, callBack: ((Int, ArticleContent?) -> Unit)?){
        val path = context.applicationContext.filesDir
        val file = File(path, "${System.currentTimeMillis()}.txt")
        // MODE_CREATE creates the file if needed; the extractor writes the page text into it
        // through this descriptor.
        val pfd: ParcelFileDescriptor = ParcelFileDescriptor.open(
            file,
            ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE
        )
        val activityName = componentName?.className ?: OplusActivityManagerUtils.getTopActivityComponentName()
        // The extracted text is written into the file behind pfd
        val webBundle = Bundle().apply {
            putInt("specific_type", 0)
            putInt("resultType", 1)
            putBoolean("enable_view_group", true)
            putParcelable("parcel_file_descriptor",pfd)
        }
        LogUtil.logDebug(TAG, "getAppletText startContentCollection: activityName = $activityName, webBundle: $webBundle")

        val clazz = ViewExtractSDK::class.java
        val method = clazz.getMethod("requestSpecificQuaroTia", ViewExtractSDK.OnExtractViewTreeCallback::class.java, Bundle::class.java, String::class.java)
        method.invoke(
            null,
            object : ViewExtractSDK.OnExtractViewTreeCallback {
                override fun onViewAssistStructureCallBack(assistStructure: AssistStructure) {
                    LogUtil.logDebug(TAG, "onViewAssistStructureCallBack")
                }

                override fun onError(err: Int) {
                    LogUtil.logErrorDetail(TAG, "onHandleAssistData: onError:$err ")
                    // A failing close is ignored so the file is still deleted and the callback
                    // still fires, with the article holding the links and path set so far.
                    runCatching { pfd.close() }
                    file.delete()
                    callBack?.invoke(-1, article)
                }

                override fun onHandleAssistData(bundle: Bundle?) {
                    LogUtil.logDebug(TAG, "getAppletText onHandleAssistData: bundle: $bundle")
                    try {
                        // Our side of the descriptor is closed before the file is read.
                        pfd.close()
                        val resultBundle = bundle?.getBundle("result")
                        if (bundle != null) {
                            LogUtil.logDebug(TAG, "getAppletText onHandleAssistData: result: $resultBundle")
                        }
                        resultBundle?.let { result ->
                            result.getBoolean("result", false).let {
                                LogUtil.logDebug(TAG, "getAppletText onHandleAssistData: htmlResult: $it")
                                val ins = FileInputStream(file)
                                // Reads the whole file in one array sized by available().
                                val data = ins.use { ByteArray(it.available()).also { d -> it.read(d) } }
                                val textString = String(data, StandardCharsets.UTF_8)
                                if (LogUtil.isDebug) {
                                    LogUtil.logDebug(TAG, "getAppletText onHandleAssistData: textString: $textString")
                                }
                                // A text such as ["[\"t\",\"body\"]"] is unwrapped to its first
                                // element, the inner array ["t","body"].
                                val jsonOrigin = if(isWrappedJsonArray(textString)){
                                    val oriArray = JSONArray(textString)
                                    LogUtil.logDebug(TAG, "getAppletText onHandleAssistData:  return jsonArray length:${oriArray.length()}")
                                    oriArray[0].toString()
                                }else{
                                    textString
                                }
                                //转Array再拿第二个
                                val jsonObject = JSONArray(jsonOrigin)
                                if (LogUtil.isDebug) {
                                    LogUtil.logDebug(TAG, "getAppletText onHandleAssistData: jsonObject.length: ${jsonObject.length()} jsonObject: $jsonObject")
                                } else {
                                    LogUtil.logDebug(TAG, "getAppletText onHandleAssistData: jsonObject.length: ${jsonObject.length()}")
                                }
                                // With more than one element the second is taken, so ["t","body"]
                                // yields "body" and ["only"] yields "only"; an empty array throws
                                // into the catch.
                                val text = if(jsonObject.length()>1){
                                    jsonObject[1]
                                }else{
                                    jsonObject[0]
                                }
                                if (LogUtil.isDebug) {
                                    LogUtil.logDebug(TAG, "getAppletText onHandleAssistData: text: $text" )
                                }
                                this@AppletAlipayExtractor.text  = text.toString()
                                // The title is the text's first line, or an empty string for empty
                                // text.
                                article.title = this@AppletAlipayExtractor.text.lineSequence().first()
                                article.contents.add(this@AppletAlipayExtractor.text)
                                file.delete()
                            }
                        }
                    } catch (e: Throwable) {
                        // The file is removed on failure and the callback below still runs,
                        // reporting the article without text.
                        file.delete()
                        LogUtil.logErrorDetail(TAG, "onHandleAssistData: Error: ${e.message}")
                    }
                    // Runs after both the success path and a caught failure, so the caller gets 1
                    // with whatever article holds.
                    callBack?.invoke(1, article)
                }
            },
            webBundle,
            activityName
        )
    }

    // 使用正则表达式完整匹配包裹结构
    fun isWrappedJsonArray(str: String): Boolean {
        // Pattern.matches needs the whole string to match, and "." does not cross line breaks, so
        // a wrapped array whose content spans lines is read as a plain array instead.
        return Pattern.matches("""^\[\"\[.*?\]\"\]$""", str)
    }

    companion object {
        private const val TAG = "AppletAlipayExtractor"
    }
}

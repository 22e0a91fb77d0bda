/*
 * Extracts applet link data from the foreground activity: startExtract creates a timestamped file
 * in the app's files directory, opens a read-write descriptor on it and passes it in a Bundle to
 * ViewExtractSDK.requestSpecificQuaroTia, which it calls by reflection with an ExtractCallback.
 * The callback later closes the descriptor, reads the JSON written to the file and fills an
 * ArticleContent with the applet id, query, page path, links and text. Which links and text are
 * kept depends on the AppletData that findApplet returns. findApplet uses the list from
 * ExtractParam or, when that is null or empty, a bundled asset. The caller hears -1 with null on
 * failure, or 1 with the content.
 */
package app.extract2

import android.app.assist.AssistStructure
import android.content.ComponentName
import android.content.Context
import android.net.Uri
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
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.InvocationTargetException
import java.nio.charset.StandardCharsets
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import textutil.toTitleText

class AppletWechatExtractor(context: Context) : IContentExtract(context) {
    companion object {
        private const val TAG = "AppletWechatExtractor"
        /**
         * Matches a whole string that starts with [ and ends with ], so "[{...}]" matches and
         * "{...}" does not; this tells a JSON array from a single object.
         */
        private const val URL_START_PATTERN = "^\\[.*\\]$"
    }

    /**
     * Subclassing TypeToken lets Gson keep the generic List<AppletData> type at runtime when it
     * parses the asset.
     */
    class AppletListType : TypeToken<List<AppletData>>()

    /**
     * 小程序列表
     */
    var applets: List<AppletData>? = null

    /**
     * The reflective lookup and invoke can throw these; any exception from the request is rethrown
     * after the descriptor is closed and the file deleted.
     */
    @Throws(FileNotFoundException::class, IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    override fun startExtract(
        componentName: ComponentName?,
        extractParam: ExtractParam?,
        callback: ((Int, ArticleContent?) -> Unit)?
    ) {
        LogUtil.logDebug(TAG, "start AppletWechatExtractor: componentName = $componentName, componentName?.className: ${componentName?.className}")
        val sdkVersion = OplusBuild.VERSION.SDK_VERSION
        LogUtil.logWarn(TAG, "SDK_VERSION: $sdkVersion")

        // Below SDK_VERSION 37 the method returns at once, and the callback is never invoked.
        if (sdkVersion < 37) {
            LogUtil.logWarn(TAG, "now version Less than OS16")
            return
        }

        // This overwrites any earlier list, possibly with null, and findApplet then falls back to
        // the asset.
        applets = extractParam?.appletList
        LogUtil.logDebug(TAG, "appletlist: ${extractParam?.appletList}")

        // The name is the current time in milliseconds; the SDK writes its result through the
        // descriptor, and ExtractCallback reads and deletes the file.
        val htmlFile = File(context.applicationContext.filesDir, "${System.currentTimeMillis()}.txt")
        val modeReadWrite = ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE
        val pfd = ParcelFileDescriptor.open(htmlFile, modeReadWrite)
        Log.d(TAG, "startExtract htmlFile: $htmlFile")
        // When no component is given, the current top activity is used instead.
        val activityName = componentName?.className ?: OplusActivityManagerUtils.getTopActivityComponentName()
        val webBundle = Bundle()
        webBundle.putInt("specific_type", 0)
        webBundle.putInt("resultType", 5)
        webBundle.putBoolean("enable_view_group", true)
        webBundle.putParcelable("parcel_file_descriptor", pfd)

        LogUtil.logDebug(TAG, "startContentCollection: activityName = $activityName, webBundle: $webBundle")
        try {
            // The method is looked up with this exact parameter list and invoked with a null
            // receiver, so it must be static; once the call returns, ExtractCallback owns pfd and
            // htmlFile.
            val method = ViewExtractSDK::class.java.getMethod("requestSpecificQuaroTia",
                    ViewExtractSDK.OnExtractViewTreeCallback::class.java, Bundle::class.java, String::class.java)
            method.invoke(null, ExtractCallback(callback, pfd, htmlFile, this), webBundle, activityName)
        } catch (e: Exception) {
            // Cleanup runs before the rethrow, so a failed request leaves no open descriptor and
            // no leftover file.
            runCatching { pfd.close() }
            htmlFile.delete()
            throw e
        }
    }

    /**
     * 根据Id获取小程序信息
     */
    fun findApplet(appletId: String): AppletData? {
        return kotlin.runCatching {
            // The asset is loaded only when no list is present, and the parsed result is cached in
            // applets for later calls.
            if (applets.isNullOrEmpty()) {
                val application = BaseApplication.getCurrentContext()
                val inputStream: InputStream? = application?.assets?.open("flashNote/applet-wechat-config.json")
                val bufferedReader = BufferedReader(InputStreamReader(inputStream))
                val stringBuilder = StringBuilder()
                bufferedReader.use {
                    do {
                        var line: String? = bufferedReader.readLine()
                        if (line == null) {
                            break
                        }
                        stringBuilder.append(line)
                    } while (true)
                }
                val json = stringBuilder.toString()
                applets = Gson().fromJson(json, AppletListType().type)
            }
            // Returns the first entry whose id matches, or null; any failure, such as a missing
            // asset or bad JSON, is logged and also yields null.
            applets?.find {
                it.id == appletId
            }
        }.onFailure { e ->
            Log.e(TAG, "getAppletOriginalId error: ${e.message}", e)
        }.getOrNull()
    }

    fun isJsonArrayString(jsonString: String): Boolean {
        val pattern = Pattern.compile(URL_START_PATTERN)
        val matcher = pattern.matcher(jsonString)
        return matcher.matches()
    }

    /**
     * callback is a var so it can be cleared after an error report, which suppresses the final
     * success call in onHandleAssistData.
     */
    class ExtractCallback(private var callback: ((Int, ArticleContent?) -> Unit)?, private val pfd: ParcelFileDescriptor, private val htmlFile: File, private val appletWechatExtractor: AppletWechatExtractor) : ViewExtractSDK.OnExtractViewTreeCallback {
        /**
         * Only logs; the data used by this class arrives through onHandleAssistData.
         */
        override fun onViewAssistStructureCallBack(assistStructure: AssistStructure) {
            LogUtil.logDebug(TAG, "onViewAssistStructureCallBack")
        }

        override fun onHandleAssistData(bundle: Bundle?) {
            LogUtil.logDebug(TAG, "onHandleAssistData: bundle: $bundle")
            val articleInfo = ArticleContent()
            kotlin.runCatching {
                // The descriptor is not needed once results arrive, so it is closed before the
                // file is read.
                pfd.close()
                var resultBundle = bundle
                if (resultBundle != null) {
                    resultBundle = resultBundle.getBundle("result")
                    LogUtil.logDebug(TAG, "onHandleAssistData: result: $resultBundle")
                    if (resultBundle != null) {
                        var json = ""
                        var appId = ""
                        var pagePath = ""
                        var query = ""
                        var innerText = ""
                        var href = ""
                        val stream = FileInputStream(htmlFile)
                        val buffer = ByteArray(stream.available())

                        stream.use { it.read(buffer) }
                        json =  String(buffer, StandardCharsets.UTF_8)
                        // An empty file is deleted and the block ends early, so the caller still
                        // gets code 1 with an empty ArticleContent.
                        if(json.isEmpty()){
                            htmlFile.delete()
                            return@runCatching
                        }
                        // For an array the last element is used: "[a,b,c]" gives c and "[a]" gives
                        // a. An empty "[]" makes get(0) throw, which lands in onFailure, and the
                        // caller still gets 1 with an empty result.
                        if(appletWechatExtractor.isJsonArrayString(json)){
                            val jsonArray =  JSONArray(json)
                            // 多个小程序取最后一个
                            if(jsonArray.length() > 1){
                                json = jsonArray.get(jsonArray.length() - 1).toString()
                            }else{
                                json = jsonArray.get(0).toString()
                            }
                        }
                        // On a parse error every field stays empty, so appId is empty and the
                        // caller gets -1.
                        try {
                            val jsonObject = JSONObject(json)
                            appId = jsonObject.optString("wechat_appId")
                            pagePath = jsonObject.optString("wechat_route")
                            query = jsonObject.optString("wechat_query")
                            innerText = jsonObject.optString("innerText")
                            href = jsonObject.optString("href")
                            articleInfo.appletId = appId 
                            articleInfo.appletParams = query
                        } catch (e: JSONException) {
                            LogUtil.logDebug(TAG, "onHandleAssistData, error = ${e.message}")
                        }
                        articleInfo.targetWxAppId = appId
                        // Sending -1 and then clearing callback stops the call after the block
                        // from also reporting 1.
                        if (appId.isEmpty()) {
                            callback?.invoke(-1, null)
                            callback = null
                        } else {
                            val applet = appletWechatExtractor.findApplet(appId)
                            // pagePath is encoded keeping /, and query is encoded keeping =, so a
                            // query of a=1&b=2 becomes a=1%26b=2. If no applet is found, the text
                            // null goes into the userName parameter.
                            val wxApplink = "http://miniprogram.example/pullWXMiniProgram?userName=${applet?.origId}&path=${Uri.encode(pagePath, "/")}?${Uri.encode(query, "=")}"

                            // linkRule 1 keeps only the applet link, 2 keeps only href and 3 keeps
                            // both; any other value, or a missing applet, leaves both empty.
                            if(applet?.linkRule == 1){
                                articleInfo.wxAppLink = wxApplink
                                articleInfo.url = ""
                            }else if(applet?.linkRule == 2){
                                articleInfo.wxAppLink = ""
                                articleInfo.url = href
                            }else if(applet?.linkRule == 3){
                                articleInfo.wxAppLink = wxApplink
                                articleInfo.url = href
                            }else{
                                articleInfo.wxAppLink = ""
                                articleInfo.url = ""
                            }

                            articleInfo.pagePath = pagePath

                            // 取数规则为文本1时放内容+标题，其他不放
                            if(applet?.dataTextRule == 1){
                                // The title gets the trimmed text passed through toTitleText,
                                // while contents gets innerText untrimmed.
                                articleInfo.title = innerText.trim().toTitleText()
                                articleInfo.contents.add(innerText)
                            }
                        }
                        htmlFile.delete()
                    }
                }
            }.onFailure { e ->
                htmlFile.delete()
                LogUtil.logErrorDetail(TAG, "onHandleAssistData: Error: ${e.message}")
            }

            // This is reached after success, after an empty file and after a caught failure, so
            // the caller can receive 1 with an empty or partial ArticleContent; it is skipped only
            // when callback was cleared.
            callback?.invoke(1, articleInfo)
        }

        override fun onError(errorCode: Int) {
            LogUtil.logErrorDetail(TAG, "onHandleAssistData: onError:$errorCode ")
            // Any close error is ignored, so the file is still deleted and the caller still gets
            // -1.
            kotlin.runCatching { pfd.close() }
            htmlFile.delete()
            callback?.invoke(-1, null)
        }
    }
}

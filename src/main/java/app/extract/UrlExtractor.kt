/*
 * Collects the foreground page's url, deeplink, title, content, file path and a media JSON string
 * for a package, and passes them to a caller-supplied callback as PageData. retrieveUrlAndLink
 * picks its source by system API level. On 26.2 or later it queries SmartAnalysis, using the
 * multi-window call when a freeform window is on top. Otherwise it falls back to FavoriteHelper,
 * whose FavoriteCallback turns the returned Bundle into PageData. retrievePageResultData wraps
 * retrieveUrlAndLink and reduces its PageData to PageResultData. Neither public method returns
 * data; results arrive only through the callbacks.
 */
package app.extract

import android.os.Bundle
import com.coloros.commons.LogUtil
import com.coloros.commons.utils.WindowUtils
import com.oplus.gleanerservice.prisavan.framework.ability.extract.PageData
import com.oplus.gleanerservice.prisavan.framework.ability.extract.PageResultData
import com.oplus.smartanalysis.SmartAnalysis
import com.oplus.smartanalysis.bean.PageResult
import com.oplus.wrapper.os.SystemProperties
import app.extension.decodeBase64Twice
import favorite.FavoriteHelper
import favoriteinfo.FavoriteInfoCallback
import favoriteinfo.FavoriteInfoResult
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * 获取浏览器网页内容、url、以及app deeplink
 *
 */
class UrlExtractor {
    companion object {
        private const val TAG = "UrlExtractor"
    }

    /**
     * 获取当前页面的 url、deeplink 等信息，通过 callback 返回
     */
    fun retrieveUrlAndLink(packageName: String, callback: ((PageData) -> Unit)?) {
        // The SmartAnalysis path is taken only when isOplusApiLevelSupported is true; otherwise
        // the favorite fallback below is used.
        if (isOplusApiLevelSupported()) {
            LogUtil.logDebug(TAG, "retrieveUrlAndLink use SmartAnalysis, packageName: $packageName")
            val isFreeformOnTop = WindowUtils.isFreeformOnTop(true)
            LogUtil.logDebug(TAG, "retrievePageData isFlexibleFree: $isFreeformOnTop")
            // Both branches build PageData the same way; they differ only in which SmartAnalysis
            // call is made.
            if (isFreeformOnTop) {
                // Inside the lambda `this` is the page result, so its fields are read directly and
                // the same object is passed to getDataExt.
                SmartAnalysis.instance().retrieveInfoMultiWindows(packageName, "", false, {
                    val url = this.url
                    val deeplink = this.deeplink
                    val title = this.title
                    val content = this.content
                    val filePath = this.filePath
                    // getDataExt returns an empty string if building the media JSON fails, so the
                    // callback still fires.
                    val dataExt = getDataExt(this)
                    LogUtil.logDebug(
                        TAG,
                        "retrieveUrlAndLink url:$url, deeplink: $deeplink, title=$title, content=$content, filePath=$filePath"
                    )
                    LogUtil.logDebug(TAG, "retrieveUrlAndLink dataExt=$dataExt")
                    // createPageData fills the app name, package, screenshot and other unused
                    // fields with empty or default values.
                    callback?.invoke(createPageData(url, deeplink, title, content, filePath, dataExt))
                }, 2)
            } else {
                SmartAnalysis.instance()
                    .retrieveInfoV2(packageName, "", false, {
                        val url = this.url
                        val deeplink = this.deeplink
                        val title = this.title
                        val content = this.content
                        val filePath = this.filePath
                        val dataExt = getDataExt(this)
                        LogUtil.logDebug(
                            TAG,
                            "retrieveUrlAndLink url:$url, deeplink: $deeplink, title=$title, content=$content, filePath=$filePath"

                        )
                        LogUtil.logDebug(TAG, "retrieveUrlAndLink dataExt=$dataExt")
                        callback?.invoke(createPageData(url, deeplink, title, content, filePath, dataExt))
                    }, 2)
            }
        } else {
            LogUtil.logDebug(TAG, "retrievePageData，use OplusFavoriteHelper")
            // 降级使用 favorite 接口获取 url、title、content 等信息
            runCatching {
                FavoriteHelper.getBrowserInfo(FavoriteCallback(callback, this))
            }.onFailure {
                LogUtil.logErrorDetail(TAG, "retrievePageData Error: ${it.message}")
                callback?.invoke(createPageDataFromBundle(null))
            }
        }
    }

    /**
     * 获取页面数据，转换为 PageResultData
     */
    fun retrievePageResultData(packageName: String, callback: ((PageResultData) -> Unit)?) {
        // Null PageData fields become empty strings, so PageResultData always gets non-null
        // values; title and content are dropped.
        retrieveUrlAndLink(packageName) {
            val url = it.appLink.orEmpty()
            val deeplink = it.deepLink.orEmpty()
            val filePath = it.filePath.orEmpty()
            val dataExt = it.dataExt.orEmpty()
            val pageResultData = PageResultData(url, deeplink, filePath, dataExt)
            callback?.invoke(pageResultData)
        }
    }

    /**
     * 判断是否支持SmartAnalysis的版本
     *
     * @return Boolean 是否支持，true表示 oplus api 版本不低于 26.2，支持才可以走sdk能力，反之则降级处理。
     */
    private fun isOplusApiLevelSupported(): Boolean {
        // Both properties are expected to hold integers; an empty or non-numeric value is read as
        // 0.
        val oplusApiLevel = SystemProperties.get("ro.build.version.oplus.api").toIntOrNull() ?: 0
        val oplusSubApiLevel = SystemProperties.get("ro.build.version.oplus.sub_api").toIntOrNull() ?: 0
        LogUtil.logDebug(TAG, "oplusApiLevel: $oplusApiLevel")
        LogUtil.logDebug(TAG, "oplusSubApiLevel: $oplusSubApiLevel")
        // The level must be at least 26, and at exactly 26 the sub level must be at least 2. For
        // example, 26/2 and 27/0 give true, while 26/1 and 25/9 give false.
        return oplusApiLevel >= 26 && (oplusApiLevel > 26 || oplusSubApiLevel >= 2)
    }

    /**
     * 创建PageData
     */
    private fun createPageData(
        url: String?,
        deepLink: String?,
        title: String?,
        content: String?,
        filePath: String?,
        dataExt: String?
    ) = PageData(
        appName = "",
        packageName = "",
        activityName = "",
        deepLink = deepLink,
        appLink = url,
        screenshot = null,
        content = content,
        focusWindowScreenshot = null,
        isArticle = false,
        isOcrPage = false,
        isAIFluidBackList = false,
        collectTime = 0L,
        attachedPics = null,
        title = title,
        filePath = filePath,
        dataExt = dataExt
    )

    /**
     * 从Bundle中创建PageData
     */
    private fun createPageDataFromBundle(info: Bundle?): PageData {
        // These empty defaults are returned when the bundle is null or its list is missing or
        // empty.
        var url = ""
        var content = ""
        var title = ""
        val list = info?.getParcelableArrayList<Bundle>(FavoriteHelper.KEY_DATA_LIST)
        if (!list.isNullOrEmpty()) {
            val size: Int = list.size
            // Each non-null entry overwrites the previous values, so the last non-null bundle
            // wins. For example, [A, B] yields B's fields and [A, null] yields A's.
            for (j in 0 until size) {
                val bundle: Bundle? = list[j]
                if (bundle != null) {
                    // A missing key gives an empty string through orEmpty.
                    url = bundle.getString("data_url").orEmpty()
                    title = bundle.getString("data_title").orEmpty()
                    content = bundle.getString("data_content").orEmpty()
                }
            }
        }
        LogUtil.logDebug(TAG, "createPageDataFromBundle onDirectInfoFound url: $url")
        // On this fallback path, deeplink, filePath and dataExt are always empty.
        return createPageData(url, "", title, content, "", "")
    }

    /**
     * Adapter handed to FavoriteHelper. It holds the caller's callback and the extractor so it can
     * reach the private createPageDataFromBundle. Only onDirectInfoFound is overridden here.
     */
    private class FavoriteCallback(
        private val callback: ((PageData) -> Unit)?,
        private val extractor: UrlExtractor
    ) : FavoriteInfoCallback() {
        override fun onDirectInfoFound(result: FavoriteInfoResult) {
            LogUtil.logDebug(TAG, "retrievePageData onDirectInfoFound")
            // A null bundle is accepted and produces empty fields.
            val pageData = extractor.createPageDataFromBundle(result.bundle)
            callback?.invoke(pageData)
        }
    }

    /**
     * Builds {"video":[{url,duration,fileSize}],"audio":[{url,duration,fileSize}]}, with exactly
     * one object in each array even when no media is present. Any exception yields an empty
     * string.
     */
    private fun getDataExt(it: PageResult): String {
        return runCatching {
            // The double-decoded urls appear only in this log; the JSON below stores the raw urls,
            // URL-encoded.
            LogUtil.logDebug(
                TAG, """
                 pageResult videoInfo videoUrl: ${it.videoUrl.decodeBase64Twice()}
                 pageResult videoInfo videoDuration: ${it.videoDuration}
                 pageResult videoInfo videoSize: ${it.videoSize}
                 pageResult audioInfo audioUrl: ${it.audioUrl.decodeBase64Twice()}
                 pageResult audioInfo audioDuration: ${it.audioDuration}
                 pageResult audioInfo audioSize: ${it.audioSize}
                 """.trimIndent()
            )
            val jsonObject = JSONObject()
            val videoArray = JSONArray()
            val jsonObject1 = JSONObject()
            // The url is URL-encoded as UTF-8; an empty url stays empty.
            jsonObject1.putOpt("url", urlEncode(it.videoUrl))
            // Numbers are parsed as doubles and truncated to Int, so "12.9" becomes 12 and "" or
            // "abc" becomes 0. Values beyond Int range clamp, so "3e10" becomes 2147483647.
            jsonObject1.putOpt("duration", it.videoDuration.toDoubleOrNull()?.toInt() ?: 0)
            jsonObject1.putOpt("fileSize", it.videoSize.toDoubleOrNull()?.toInt() ?: 0)
            videoArray.put(jsonObject1)
            jsonObject.putOpt("video", videoArray)
            val audioArray = JSONArray()
            val jsonObject2 = JSONObject()
            jsonObject2.putOpt("url", urlEncode(it.audioUrl))
            jsonObject2.putOpt("duration", it.audioDuration.toDoubleOrNull()?.toInt() ?: 0)
            jsonObject2.putOpt("fileSize", it.audioSize.toDoubleOrNull()?.toInt() ?: 0)
            audioArray.put(jsonObject2)
            jsonObject.putOpt("audio", audioArray)
            LogUtil.logDebug(TAG, "getDataExt dataExt: ${jsonObject.toString().decodeBase64Twice()}")
            // This string is the runCatching result when no exception occurs.
            jsonObject.toString()
        }.onFailure { throwable ->
            LogUtil.logErrorThrowable(TAG, "getDataExt to json error ${throwable.message}", throwable)
        }.getOrNull().orEmpty()
    }

    /**
     * Empty input is returned unchanged. Otherwise spaces become '+' and reserved characters are
     * percent-encoded, so "a b/c" becomes "a+b%2Fc".
     */
    private fun urlEncode(content: String): String {
        return if (content.isNotEmpty()) {
            URLEncoder.encode(content, "UTF-8")
        } else {
            ""
        }
    }
}

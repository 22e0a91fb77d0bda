/*
 * Turns the results of a direct-find analysis into one PageResult and hands it to the caller's
 * block on the given Handler. onDirectInfoFound reads the result bundle and either starts a
 * timeout watcher, reports an error, or builds a PageResult from the "result_data" bundles. Every
 * delivery goes through postResult, which uses a CountDownLatch shared with the timeout watcher so
 * that delivery stops once the latch reaches zero. In multi-window mode, two results are expected:
 * the first is held back and merged into the second.
 */
package com.oplus.smartanalysis.callback

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.util.Log
import com.oplus.direct.OplusDirectFindCallback
import com.oplus.direct.OplusDirectFindResult
import com.oplus.smartanalysis.bean.PageResult
import com.oplus.smartanalysis.util.io
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

@SuppressLint("LintError")
class AnalysisCallback(
    block: (PageResult) -> Unit,
    handler: Handler,
    rule_param: String = "",
    multiWindow: Boolean = false,
    activityName: String = "",
    isCheckResult: Boolean = true,
) : OplusDirectFindCallback() {

    /**
     * Holds the first of two multi-window results that had no deeplink, url or timeout, so that
     * optimizationPageResult can fill the second result's gaps from it.
     */
    private var pageResultFirst: PageResult? = null

    /**
     * Starts at 2 in multi-window mode, otherwise at 1; each delivery counts it down, and at zero
     * postResult drops further results and the timeout watcher stops waiting.
     */
    private var mCountDown: CountDownLatch

    private val mCallback: (PageResult) -> Unit

    private val handler: Handler

    private val multiWindow: Boolean

    private val activityName: String

    private val rule_param: String

    private val isCheckResult: Boolean

    init {
        this.mCallback = block
        this.handler = handler
        this.rule_param = rule_param
        this.multiWindow = multiWindow
        this.activityName = activityName
        this.isCheckResult = isCheckResult
        this.mCountDown = if (multiWindow) CountDownLatch(2) else CountDownLatch(1)
    }

    /**
     * With isCheckResult set, a result counts only if it has html, content or url; otherwise any
     * non-empty field is enough. A rejected result is never posted, so the latch stays up and the
     * timeout watcher may post "Timeout" instead.
     */
    private fun checkAvailable(result: PageResult): Boolean {
        Log.d(TAG, "checkAvailable, isCheckResult: $isCheckResult")
        if (isCheckResult) {
            return result.html.isNotEmpty() || result.content.isNotEmpty() || result.url.isNotEmpty()
        }
        return result.hasAnyNonEmptyField()
    }

    /**
     * Fills each empty field of the new result from the held first result, so non-empty new values
     * win. For example, a new title "" with a first title "Shop" becomes "Shop". url, deeplink and
     * the audio and video fields are not copied.
     */
    private fun optimizationPageResult(pageResultNew: PageResult): PageResult {
        if (pageResultFirst == null) {
            return pageResultNew
        }
        pageResultNew.stamp = pageResultNew.stamp.ifEmpty { (pageResultFirst?.stamp ?: "").toString() }
        pageResultNew.id = pageResultNew.id.ifEmpty { (pageResultFirst?.id ?: "").toString() }
        pageResultNew.package_name = pageResultNew.package_name.ifEmpty { (pageResultFirst?.package_name ?: "").toString() }
        pageResultNew.title = pageResultNew.title.ifEmpty { (pageResultFirst?.title ?: "").toString() }
        pageResultNew.content = pageResultNew.content.ifEmpty { (pageResultFirst?.content ?: "").toString() }
        pageResultNew.html = pageResultNew.html.ifEmpty { (pageResultFirst?.html ?: "").toString() }
        pageResultNew.subTitle = pageResultNew.subTitle.ifEmpty { (pageResultFirst?.subTitle ?: "").toString() }
        pageResultNew.cover = pageResultNew.cover.ifEmpty { (pageResultFirst?.cover ?: "").toString() }
        pageResultNew.type = pageResultNew.type.ifEmpty { (pageResultFirst?.type ?: "").toString() }
        pageResultNew.images = pageResultNew.images.ifEmpty { pageResultFirst?.images ?: arrayListOf() }
        pageResultNew.error = pageResultNew.error.ifEmpty { (pageResultFirst?.error ?: "").toString() }
        pageResultNew.storeName = pageResultNew.storeName.ifEmpty { (pageResultFirst?.storeName ?: "").toString() }
        pageResultNew.brand = pageResultNew.brand.ifEmpty { (pageResultFirst?.brand ?: "").toString() }
        pageResultNew.filePath = pageResultNew.filePath.ifEmpty { (pageResultFirst?.filePath ?: "").toString() }
        pageResultNew.scene = pageResultNew.scene.ifEmpty { (pageResultFirst?.scene ?: "").toString() }
        pageResultNew.enterPath = pageResultNew.enterPath.ifEmpty { (pageResultFirst?.enterPath ?: "").toString() }
        return pageResultNew
    }

    /**
     * Synchronizing on the latch keeps the count check and the countDown together, since the
     * binder callback and the io timeout watcher can both call this. Single window: the latch goes
     * 1 to 0, so only the first result is delivered. Multi-window: a plain first result is stored
     * and the latch goes 2 to 1; the next result is delivered merged and the latch goes to 0.
     */
    private fun postResult(pageResult: PageResult) {
        synchronized(mCountDown) {
            if (mCountDown.count != 0L) {
                Log.d(TAG, "postResult multiWindow:$multiWindow, activityName:$activityName")
                if (multiWindow) {
                    try {
                        if (mCountDown.count == 2L) {
                            // A first result with a deeplink or url, or a Timeout result, is
                            // delivered at once. This countDown plus the one below brings the
                            // latch to zero, so no second result is delivered.
                            if (pageResult.deeplink.isNotEmpty() || pageResult.url.isNotEmpty() || pageResult.error == "Timeout") {
                                handler.post { mCallback(pageResult) }
                                mCountDown.countDown()
                            } else {
                                pageResultFirst = pageResult
                            }
                        } else if (mCountDown.count == 1L) {
                            // At count 1 in multi-window mode, this is the second result, or a
                            // Timeout from the watcher; it is merged with the stored first result
                            // when one exists.
                            handler.post {
                                if (pageResultFirst != null) {
                                    mCallback(optimizationPageResult(pageResult))
                                } else {
                                    mCallback(pageResult)
                                }
                            }
                        }
                    } catch (t: Throwable) {
                        Log.e(TAG, "postResult error msg:${t.message}", t)
                        handler.post { mCallback(pageResult) }
                    }
                } else {
                    handler.post { mCallback(pageResult) }
                }
                mCountDown.countDown()
            } else {
                Log.d(TAG, "already post PageResult")
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun printAllBundleItem(bundle: Bundle?) {
        bundle?.let {
            for (key in bundle.keySet()) {
                val value = bundle.get(key)
                Log.d(TAG, String.format("bundle item -- %s = %s(%s)", key, value.toString(), value!!::class.java.name))
            }
        }
    }

    /**
     * Turns the escaped text sequences backslash-u003C and backslash-quote into a literal '<' and
     * '"'; the sequences are matched as text and not as a Unicode escape.
     */
    private fun processHtml(string: String): String {
        return string.replace("\\u003C", "<").replace("\\\"", "\"")
    }

    /**
     * Removes at most one leading and one trailing double quote, for example "\"abc\"" becomes
     * abc; a string that is a single quote becomes empty.
     */
    private fun processQuotationMark(string: String): String {
        var newStr = string
        if (newStr.startsWith('"')) {
            newStr = newStr.substring(1, newStr.length)
        }
        if (newStr.endsWith('"')) {
            newStr = newStr.substring(0, newStr.length - 1)
        }
        return newStr
    }

    override fun onDirectInfoFound(result: OplusDirectFindResult?) {
        val pageResult: PageResult = PageResult()

        Log.d(TAG, "onDirectInfoFound")

        if (result != null) {
            val packageName: String? = result.bundle.getString("package_name")
            val resultError: String? = result.bundle.getString("result_error")

            @Suppress("DEPRECATION")
            val data: java.util.ArrayList<Bundle>? = result.bundle.getParcelableArrayList<Bundle>("result_data")

            if (!packageName.isNullOrEmpty()) {
                pageResult.package_name = packageName
            }
            // A bundle that names a package but carries neither an error nor data marks the start
            // of analysis, not a result.
            if (!packageName.isNullOrEmpty() && resultError == null && data == null) {
                Log.i(TAG, "Core service start to analysis: $packageName")
                // Report a timeout if no result has been posted in time
                io {
                    // await returns false only if the latch has not reached zero within 1500 ms,
                    // so a timely final result suppresses the Timeout report.
                    if (!mCountDown.await(MAX_WAIT_TIME, TimeUnit.MILLISECONDS)) {
                        pageResult.error = "Timeout"
                        postResult(pageResult)
                    }
                }
                return
            }
            if (!resultError.isNullOrEmpty()) {
                Log.i(TAG, "Core service fail to analysis: $resultError")
                pageResult.error = resultError
                postResult(pageResult)
            } else if (data != null) {
                // Every data bundle writes into the same PageResult, so later bundles overwrite
                // non-empty title, url and content, and images build up across bundles.
                data.forEach { bundle ->
                    bundle?.let {
                        val data_title = bundle.getString("data_title", "")
                        val data_url = bundle.getString("data_url", "")
                        val data_content = bundle.getString("data_content", "")
                        if (!data_title.isNullOrEmpty()) {
                            pageResult.title = processQuotationMark(data_title)
                        }
                        if (!data_url.isNullOrEmpty()) {
                            pageResult.url = processQuotationMark(data_url)
                        }
                        if (!data_content.isNullOrEmpty()) {
                            pageResult.content = data_content
                        }
                        if (rule_param.isNotEmpty()) {
                            val jsonArray = JSONArray(rule_param);
                            if (jsonArray.length() > 0) {
                                val jsonObject = jsonArray.get(0) as JSONObject
                                val scene = jsonObject.getString("scene")
                                // matchEntire needs the whole scene to match, so
                                // "collection/article" gives type "article", while a scene without
                                // that prefix gives an empty type.
                                val pattern = "collection/(.*?)$".toRegex()
                                val result = pattern.matchEntire(scene)
                                pageResult.type = result?.groupValues?.get(1) ?: ""
                            }
                        }
                        val data_extra = bundle.getString("data_extra", "")
                        if (!data_extra.isNullOrEmpty()) {
                            try {
                                // Known keys are copied into matching fields, and h5_html is
                                // unescaped and stripped of its outer quotes; unknown keys are
                                // ignored unless they begin with "image".
                                val extraJson: JSONObject = JSONObject(data_extra)
                                extraJson.keys().forEach { key ->
                                    when (key) {
                                        "enterPath" -> pageResult.enterPath = extraJson.getString(key)
                                        "h5_html" -> pageResult.html = processQuotationMark(processHtml(extraJson.getString(key)))
                                        "sub_title" -> pageResult.subTitle = extraJson.getString(key)
                                        "stamp" -> pageResult.stamp = extraJson.getString(key)
                                        "deep_link" -> pageResult.deeplink = extraJson.getString(key)
                                        "store_name" -> pageResult.storeName = extraJson.getString(key)
                                        "cover_image" -> pageResult.cover = extraJson.getString(key)
                                        "audioSize" -> pageResult.audioSize = extraJson.getString(key)
                                        "audioUrl" -> pageResult.audioUrl = extraJson.getString(key)
                                        "videoUrl" -> pageResult.videoUrl = extraJson.getString(key)
                                        "audioDuration" -> pageResult.audioDuration = extraJson.getString(key)
                                        "videoSize" -> pageResult.videoSize = extraJson.getString(key)
                                        "videoDuration" -> pageResult.videoDuration = extraJson.getString(key)
                                        "id" -> pageResult.id = extraJson.getString(key)
                                        "brand" -> pageResult.brand = extraJson.getString(key)
                                        "scene" -> pageResult.scene = extraJson.getString(key)
                                        "filePath" -> pageResult.filePath = extraJson.getString(key)
                                    }
                                    // Every key that begins with "image" adds its value to images,
                                    // in the order the JSON keys are iterated.
                                    if (key.startsWith("image")) {
                                        pageResult.images.add(extraJson.getString(key))
                                    }
                                }
                            } catch (t: Throwable) {
                                // A malformed data_extra posts the partial result with this error
                                // right away; any later post is dropped once the latch has reached
                                // zero.
                                Log.e(TAG, "JSON parsing exception ${t.message}", t)
                                pageResult.error = "AnalysisCallback JSON parsing exception ${t.message}"
                                postResult(pageResult)
                            }
                            // When no cover_image was given, the first collected image is used as
                            // the cover.
                            if ((pageResult.cover.isEmpty()) && pageResult.images.isNotEmpty()) {
                                pageResult.cover = pageResult.images[0]
                            }
                        }
                    }
                }
                Log.i(TAG, "return pageResult: $pageResult")
                // Only a result that passes checkAvailable is posted; a rejected one is only
                // logged.
                if (!checkAvailable(pageResult)) {
                    Log.e(TAG, "return pageResult is invalid")
                } else {
                    postResult(pageResult)
                }
            } else {
                pageResult.error = "Analysis bundle null"
                postResult(pageResult)
            }
        } else {
            pageResult.error = "Analysis result null"
            postResult(pageResult)
        }
    }

    companion object {
        private val TAG = AnalysisCallback::class.java.simpleName

        /**
         * Milliseconds the timeout watcher waits for the latch before it reports "Timeout".
         */
        private const val MAX_WAIT_TIME = 1500L
    }
}

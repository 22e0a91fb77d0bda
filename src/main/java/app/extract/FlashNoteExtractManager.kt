/*
 * Builds a PageData snapshot of the app page in the foreground. The screen image comes from the
 * bitmap passed in, then a camera-based extract, then a screenshot, and is cropped to the target
 * window when that window is freeform. Unless the trigger is a screenshot or the mode is full
 * screen, startExtract then calls extract, extractPictures and getUrlAndLink in that order. Each
 * step after extract fills in or overwrites fields on the same ArticleContent instance. Extractors
 * and the URL lookup report results through callbacks, which are bridged to coroutines with
 * suspendCancellableCoroutine inside a 5000 ms withTimeout, so a callback that never fires ends in
 * TimeoutCancellationException rather than a null result.
 */
package app.extract

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.OplusWindowManager
import app.extension.isHttpUrl
import app.extract2.AppletAlipayExtractor
import app.extract2.AppletWechatExtractor
import app.extract2.CameraBitmapExtract
import app.extract2.HybridContentExtract
import app.extract2.NativeExtract
import app.extract2.NativeExtractSpecial
import app.extract2.RecyclerQuaroTia
import app.extract2.ViewVisibilityChecker
import app.extract2.ViewVisibilityChecker.ViewVisibleType
import app.extract2.WebQuaroTia
import app.prisavan.collector.PageDataUtils
import app.prisavan.rule.RuleEngine
import app.prisavan.tracking.DSTrack
import app.prisavan.tracking.KeyLogTrack
import app.prisavan.tracking.LargeScreenNoteResult
import app.prisavan.tracking.ScreenMode
import app.prisavan.tracking.ScreenShotHandler
import com.coloros.commons.LogUtil
import com.coloros.commons.utils.PackageManagerUtils
import com.coloros.commons.utils.StdIdSdkUtil
import com.coloros.commons.utils.WindowUtils
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType
import com.oplus.gleanerservice.prisavan.framework.ability.config.FlashNoteType
import com.oplus.gleanerservice.prisavan.framework.ability.extract.ArticleContent
import com.oplus.gleanerservice.prisavan.framework.ability.extract.ExtractParam
import com.oplus.gleanerservice.prisavan.framework.ability.extract.IContentExtract
import com.oplus.gleanerservice.prisavan.framework.ability.extract.PageData
import com.oplus.gleanerservice.prisavan.framework.ability.extract.PageResultData
import com.oplus.smartanalysis.util.getVersionName
import file.collector.FileCollector
import prisavan.config.ConfigInfoManager
import prisavan.pick.AIFluidManager
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * 分享页采集管理类
 */
class FlashNoteExtractManager {


    companion object {
        private const val TAG = "DataExtractManager"
    }
    /**
     * 文本数据采集接口
     */
    suspend fun extract(
        context: Context,
        flashNoteType: FlashNoteType,
        componentName: ComponentName,
        offScreenTextRequired: Boolean
    ): ArticleContent? {
        // Returns whatever ArticleContent the extractor hands to its callback. It returns an empty
        // ArticleContent when the text type maps to no extractor ("ocr") or when setup throws
        // inside the launched block. The caller suspends until one of these resumes the
        // continuation or the timeout fires.
        LogUtil.logDebug(TAG, "extract")
        val extractTimeout = 5000L

        // withTimeout wraps the whole suspension, so the time the IO work spends waiting for the
        // extractor's callback counts against the 5000 ms limit as well.
        return withTimeout(extractTimeout) {
            suspendCancellableCoroutine { continuation ->

                // 在后台线程采集，采集回调恢复协程；失败时返回空内容
                CoroutineScope(Dispatchers.IO).launch {
                    LogUtil.logDebug(TAG, "extracting")
                    // The extractor is created on the IO dispatcher, so its construction also runs
                    // off the caller's thread.
                    val contentExtractor = createExtractor(context, flashNoteType.textType, offScreenTextRequired)
                    try {
                        if (contentExtractor != null) {
                            // The arguments are positional: special list items, native list items,
                            // title special list items, then the applet list, all taken from the
                            // same FlashNoteType.
                            val param = ExtractParam(
                                flashNoteType.getSpecialListItems(),
                                flashNoteType.getNativeListItems(),
                                flashNoteType.getTitleSpecialListItems(),
                                flashNoteType.appletList
                            )
                            // The first callback argument is ignored. The coroutine resumes only
                            // when this callback runs, so the result arrives whenever the
                            // extractor finishes, on whatever thread it calls back from.
                            contentExtractor.startExtract(componentName, param) { _, articleContent ->
                                continuation.resume(articleContent)
                            }
                        } else {
                            // A null extractor, which comes only from the "ocr" text type, still
                            // resumes with empty content so startExtract can continue with images
                            // and links.
                            continuation.resume(ArticleContent())
                        }
                    } catch (t : Throwable) {
                        continuation.resume(ArticleContent())
                    }
                }
            }
        }

    }

    /**
     * Queries the rule engine only when the configured rule-extract type for this package and
     * activity has listType 1. It then flattens every value list of the returned map into one list
     * in key iteration order, so {a:[x,y], b:[z]} gives [x,y,z]. The result is null when listType
     * is not 1 or when the engine throws or returns null, and an empty list when the map has no
     * entries.
     */
    private suspend fun extractPictures(
        context: Context,
        componentName: ComponentName
    ): List<String>? {
        LogUtil.logDebug(TAG, "extractPictures")
        var attachPics: List<String>? = null
        val ruleExtractType = ConfigInfoManager
            .getRuleExtractType(componentName.packageName, componentName.className)
        if (ruleExtractType.listType == 1) {
            val infoMap = kotlin.runCatching {
                LogUtil.logDebug(TAG, "runCatching extractPictures")
                RuleEngine.instance.retrieveInfoWithTimeout(context, componentName)
            }.getOrNull() ?: return null
            attachPics = mutableListOf()
            for (key in infoMap.keys) {
                infoMap[key]?.let { it1 -> attachPics.addAll(it1) }
            }
        } else {
            LogUtil.logDebug(TAG, "no need extract.")
        }
        return attachPics
    }

    /**
     * Maps the configured text type to an extractor. Any type not listed, including null and
     * "native", falls back to NativeExtract, the only extractor that receives the off-screen flag.
     */
    private fun createExtractor(
        context: Context,
        textType: String?,
        isOffScreenContent: Boolean
    ): IContentExtract? {
        return when (textType) {
            "hybridSpecial" -> HybridContentExtract(context)
            "zfbMiniApp" -> AppletAlipayExtractor(context)
            "recyclerview" -> RecyclerQuaroTia(context)
            "ocr" -> null
            "wxMiniApp" -> AppletWechatExtractor(context)
            "webview" -> WebQuaroTia(context)
            "nativeSpecial" -> NativeExtractSpecial(context)
            else -> NativeExtract(context, isOffScreenContent)
        }
    }

    /**
     * Fills url, appLink, filePath and dataExt on content in place. It first takes values from the
     * page result, then applies a per-package provider override, substring blacklists and a
     * view-visibility rule, and finally replaces filePath with the collector's destination path.
     * The blacklists run after the provider override, so they also filter the provider's values.
     */
    private suspend fun getUrlAndLink(context: Context, flashNoteType: FlashNoteType, content: ArticleContent, packageName: String, activityName: String) {
        val pageResultData = retrieveUrlAndLink(packageName)
        pageResultData?.let {
            // An existing url is kept only if it is an http URL. A null or non-http url is
            // replaced by the page result's url, which may itself be null.
            if (content.url == null || content.url?.isHttpUrl() == false) {
                content.url = it.url
            }

            // Unlike url, these three fields are overwritten whenever a page result exists, even
            // when its values are null.
            content.appLink = it.deepLink
            content.filePath = it.filePath
            content.dataExt = pageResultData.dataExt
        }

        // The tracking flags are recorded here, before the provider override and the blacklists
        // below change the values.
        DSTrack.setUrlFlag(content.url)
        DSTrack.setAppLinkFlag(content.appLink)
        DSTrack.setFilePathFlag(content.filePath)

        val appContext: Context = context.applicationContext
        val versionName: String? = getVersionName(appContext, packageName)
        LogUtil.logWarn(TAG, "packageName:$packageName, activityName:$activityName, versionName:$versionName")
        DSTrack.setAppVersion(versionName)

        //通过接口获取b站url信息
        if (packageName == "tv.danmaku.bili") {
            // For the package checked above, the app's own content provider is queried for a url
            // and deeplink, with the ouid passed as a query parameter.
            val ouid = StdIdSdkUtil.getOuid()
            LogUtil.logDebug(TAG, "ouid: $ouid")

            val uri = "content://com.bilibili.lib.accessbridge.BiliAccessContentProvider/query_info" +
                    "?platform="+ "oppo"+"&oaid="+ ouid
            val cursor = context.contentResolver.query(
                Uri.parse(uri), null,
                null,
                null,
                null)

            cursor?.use {
                // Each row overrides the previous one, so the last row with a non-empty value
                // wins. A null or empty column leaves the current value unchanged, and a missing
                // column makes getColumnIndexOrThrow throw.
                while (cursor.moveToNext()) {
                    var url = cursor.getString(cursor.getColumnIndexOrThrow("url"))?: ""
                    var dpLink = cursor.getString(cursor.getColumnIndexOrThrow("deeplink"))?: ""
                    LogUtil.logDebug(TAG, "get bili url: $url, applink: $dpLink")

                    if (url != "") {
                        content.url = url
                    }

                    if (dpLink != "") {
                        content.appLink = dpLink
                    }


                }
            }

        }

        // url 包含 urlBadRule 中任一规则时置空
        val urlBadRuleList = flashNoteType.getUrlBadRuleList()
        urlBadRuleList?.forEach { badRule ->
            content.url?.let {
                if (it.contains(badRule)) {
                    content.url = ""
                    LogUtil.logDebug(TAG, "startExtract, match urlBadRule:$badRule, url is empty")
                }
            }
        }

        // appLink 包含 dpBadRule 中任一规则时置空
        val dpBadRuleList = flashNoteType.getDpBadRuleList()
        // The same substring rule is applied to appLink. A match sets it to "" while url is left
        // as it is.
        dpBadRuleList?.forEach { badRule ->
            content.appLink?.let {
                if (it.contains(badRule)) {
                    content.appLink = ""
                    LogUtil.logDebug(TAG, "startExtract, match dpBadRule:$badRule, applink is empty")
                }
            }
        }

        // 界面控件的可见性
        val viewVisibleRule = flashNoteType.getViewVisibleRuleItems()
        // Only the INVISIBLE result clears both links. Any other result type leaves url and
        // appLink unchanged.
        if (!viewVisibleRule.isNullOrEmpty()) {
            val result = ViewVisibilityChecker.checkViewVisible(activityName, viewVisibleRule)
            LogUtil.logDebug(TAG, "getViewVisibleType:$result")
            if (result == ViewVisibleType.INVISIBLE) {
                content.url = ""
                content.appLink = ""
                LogUtil.logDebug(TAG, "startExtract, match viewVisibleRule is INVISIBLE, url and dp set empty")
            }
        }

        // The source path is logged before the copy replaces it below.
        KeyLogTrack.logExtractStart(content.filePath)
        LogUtil.logDebug(TAG, "copyfile start")
        // A null filePath stays null. Otherwise the field now holds the destination path that
        // FileCollector returns for this source path.
        content.filePath = content.filePath?.let {
            FileCollector.getDstFilePath(it, context)
        }
        LogUtil.logDebug(TAG, "copyfile end, dstfile:${content.filePath}")
    }

    /**
     * Exact match against a fixed set of five package names. Only these packages keep the
     * extracted title in the PageData built by startExtract.
     */
    private fun isNewsApp(packageName: String): Boolean {
        return (packageName == "com.baidu.searchbox" ||
                packageName == "com.ss.android.article.news" ||
                packageName == "com.tencent.news" ||
                packageName == "com.netease.newsreader.activity" ||
                packageName == "com.tencent.mm")
    }

    /**
     * Bridges the callback from UrlExtractor into a suspend call. A synchronous throw resumes with
     * null, and a callback that takes longer than 5000 ms causes TimeoutCancellationException
     * instead of null.
     */
    private suspend fun retrieveUrlAndLink(packageName: String) : PageResultData? {
        LogUtil.logDebug(TAG, "retrieveUrlAndLink")
        val extractTimeout = 5000L
        return withTimeout(extractTimeout) {
            suspendCancellableCoroutine { continuation ->
                try {
                    UrlExtractor().retrievePageResultData(packageName) { pageResultData ->
                        continuation.resume(pageResultData)
                    }
                } catch (t: Throwable) {
                    continuation.resume(null)
                }

            }
        }

    }

    /**
     * 采集页面数据，正常流程调用
     *
     * @param secretLockCameraBitmap 已有的采集图片，为空时自行获取
     */
    suspend fun startExtract(
        context: Context,
        triggerType: TriggerType,
        componentName: ComponentName,
        flashNoteType: FlashNoteType,
        secretLockCameraBitmap: Bitmap? = null,
        largeScreenNoteResult : LargeScreenNoteResult = LargeScreenNoteResult(ScreenMode.NO_LARGE_SCREEN)
    ): PageData {
        // Collection time is taken before any image or text work, so collectTime marks the start
        // of the whole pipeline.
        KeyLogTrack.logCollectionStart()
        LogUtil.logDebug(TAG, "startExtract:{${triggerType.value}, ${flashNoteType.textType}}")
        val startTime = System.currentTimeMillis()
        val packageName = componentName.packageName
        // Full-screen multi-window mode uses a fixed label. Otherwise the installed app label is
        // used, or "unknown app" when the lookup returns null.
        val appName = when(largeScreenNoteResult.type) {
            ScreenMode.FULL_SCREEN -> "MultipleWindows"
            else -> {
                PackageManagerUtils.getAppName(context, packageName)?: "unknown app"
            }
        }
        val activityName = componentName.className
        var screenBitmap: Bitmap? = secretLockCameraBitmap
        // The image fallback chain runs in order: the bitmap passed in, then the camera extract
        // for this activity, then a screenshot. The screenshot may still yield null.
        if (screenBitmap == null) {
            // 未传入图片时先通过相机采集
            screenBitmap = CameraBitmapExtract(context, flashNoteType).extractCameraBitmap(activityName)
        }
        if (screenBitmap == null) {
            // 仍未获取到则截屏
            screenBitmap = ScreenShotHandler.captureForCollect(context, largeScreenNoteResult.windowInfo, largeScreenNoteResult.type)
        }

        // Window info supplied by the large-screen result takes priority. Otherwise the first
        // visible window whose component equals the target component is used, and if there is none
        // the result is null.
        val visibleWindowInfo = OplusWindowManager().getVisibleWindowInfo(0)
        val windowInfo = largeScreenNoteResult.windowInfo ?: visibleWindowInfo.find {
            (it.componentName == componentName)
        }

        var focusWindowScreenBitmap:Bitmap? = null
        // The crop needs both a screen bitmap and a window, and the window must be freeform. In
        // every other case focusWindowScreenshot stays null.
        if (screenBitmap != null && windowInfo != null) {
            val isFlexibleFreeform = WindowUtils.isFreeform(windowInfo)
            if (isFlexibleFreeform) {
                LogUtil.logDebug(TAG, "startExtract isFlexibleFreeform")
                focusWindowScreenBitmap = ScreenShotHandler.cropScreenBitmap(context, screenBitmap, windowInfo)
            }else {
                focusWindowScreenBitmap = null
            }
        }else {
            focusWindowScreenBitmap = null
        }

        LogUtil.logDebug(TAG, "startExtract screenBitmap and focusWindowScreenBitmap finish")
        // Screenshot triggers and full-screen mode return only names and images. Text, pictures,
        // links and every flag stay null or false.
        if (triggerType == TriggerType.SCREENSHOT || largeScreenNoteResult.type ==  ScreenMode.FULL_SCREEN) {
            // 截屏不需要再处理何截图过
            LogUtil.logDebug(TAG, "startExtract in full screen")
            return PageData(
                appName = appName,
                packageName = packageName,
                activityName = activityName,
                deepLink = null,
                appLink = null,
                screenshot = screenBitmap,
                focusWindowScreenshot = focusWindowScreenBitmap,
                content = null,
                isArticle = false,
                isOcrPage = false,
                isAIFluidBackList = false,
                collectTime = startTime,
                attachedPics = null,
                title = null,
                offScreenContent = null,
                wxAppLink = null
            )
        }

        LogUtil.logDebug(TAG, "startExtract extractor start")
        var content: ArticleContent?
        val offScreenText = flashNoteType.offScreenTextRequired
        // Off-screen text is requested only when the note type asks for it, and only NativeExtract
        // actually receives that flag.
        content = extract(context, flashNoteType, componentName, offScreenText)
        // The null branch is reached only if an extractor passes null to its callback. The empty
        // replacement lets the later steps write into a real instance.
        if (content == null) {
            LogUtil.logErrorDetail(TAG, "startExtract error: content is null")
            content = ArticleContent()
        } else {
            LogUtil.logDebug(TAG, "startExtract extractor finish. content size: ${content.contents.size}")
        }

        LogUtil.logDebug(
            TAG,
            """
                 startExtract extractor finish. title: ${content.title}
                 startExtract extractor finish. path: ${content.pagePath}
                 startExtract extractor finish. content: ${content.contents.joinToString()}
                 startExtract extractor finish. note offScreenContent: ${content.offScreenContent?.joinToString(" ")}
                 """.trimIndent()
        )

        //任务标签
        val taskLabel = AIFluidManager.getTaskLabel(activityName)

        // The note type's flag is passed through PageDataUtils, and its result, not the raw flag,
        // is what PageData carries.
        val isMasterParam = PageDataUtils().resolveMasterParamFlag(flashNoteType.isNeedMasterParam)

        // 采集配图
        content.pics = extractPictures(context, componentName)?.toMutableList()

        LogUtil.logDebug(TAG, "extractPictures finish. attachedPics: ${content.pics}")

        //采集url、app link、本地文件路径等数据
        getUrlAndLink(context, flashNoteType, content, packageName, activityName)

        LogUtil.logDebug(TAG, "startExtract, extract url: ${content.url}, applink: ${content.appLink}, pics${content.pics}")
        LogUtil.logDebug(TAG, "startExtract, extract wxAppLink: ${content.wxAppLink}, zfbAppLink: ${content.zfbAppLink}")
        LogUtil.logDebug(TAG, "startExtract, extract filePath: ${content.filePath}")
        LogUtil.logDebug(TAG, "content.appletId: ${content.appletId}")
        LogUtil.logDebug(TAG, "videoDataExt: ${content.dataExt}")

        // The page type is derived after getUrlAndLink, so it sees the final url and the copied
        // destination file path.
        val mDataType = flashNoteType.getPageType(content.url, content.filePath)
        val rffDataTypeList = arrayListOf(
            "native",
            "webview",
            "recyclerview",
            "nativeSpecial",
            "wxMiniApp",
            "zfbMiniApp"
        )
        // isArticle is true for the six listed types. "hybridSpecial", "ocr" and any unlisted type
        // give false.
        val useForRFF = rffDataTypeList.contains(flashNoteType.textType)
        // isOcrPage is true only for the "ocr" type, which is also the only type that gets no
        // extractor.
        val isScreenshotFlexible = flashNoteType.textType == "ocr"

        // The contents list is joined with the default ", " separator, while off-screen content is
        // joined with single spaces. The title is kept only for the listed news packages, and ""
        // replaces a null title there. Every other package always gets "".
        return PageData(
            appName = appName,
            packageName = packageName,
            activityName = activityName,
            deepLink = content.url,
            appLink = content.appLink,
            screenshot = screenBitmap,
            focusWindowScreenshot = focusWindowScreenBitmap,
            content = content.contents.joinToString(),
            isArticle = useForRFF,
            isOcrPage = isScreenshotFlexible,
            isAIFluidBackList = false,
            collectTime = startTime,
            attachedPics = content.pics,
            title = if (isNewsApp(packageName)) content.title ?: "" else "" ,
            offScreenContent = content.offScreenContent?.joinToString(" "),
            wxAppLink = content.wxAppLink,
            zfbAppLink = content.zfbAppLink,
            pagePath = content.pagePath,
            pageLabel = taskLabel,
            filePath = content.filePath,
            appletId = content.appletId,
            appletParams = content.appletParams,
            isNeedMasterParam = isMasterParam,
            pageType = mDataType,
            dataExt = content.dataExt,
        )



    }

}

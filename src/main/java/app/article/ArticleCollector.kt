/*
 * Collects the foreground page as an article memory. startCollect finds the top activity, captures
 * a screenshot sized to the fold, split or floating-window state, and builds a PageData. It then
 * fills the links, title and content, converts the result to PreprocessData and stores it. When
 * the first pass finds neither an app link nor a deep link, the data is stored again after a
 * longer link lookup. Links and titles come from PelviDexManager's cached data for its last
 * package, or from UrlExtractor under a timeout. Finally the shared screenshot URIs are deleted
 * and the bitmaps recycled.
 */
package app.article

import android.content.ComponentCallbacks2
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.view.OplusWindowManager
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import collect.CollectStartInfo
import collector.CollectTask
import com.coloros.commons.LogUtil
import com.coloros.commons.ScreenUtil
import com.coloros.commons.utils.OplusActivityManagerUtils
import com.coloros.commons.utils.PackageManagerUtils
import com.coloros.commons.utils.WindowUtils
import com.oplus.app.OplusWindowInfo
import com.oplus.gleanerservice.prisavan.R
import com.oplus.gleanerservice.prisavan.framework.ability.extract.ArticleContent
import com.oplus.gleanerservice.prisavan.framework.ability.extract.PageData
import com.oplus.gleanerservice.prisavan.framework.schema.PreprocessData
import com.oplus.gleanerservice.prisavan.framework.schema.getCollectedTitle
import com.oplus.gleanerservice.prisavan.track.PrisaVanStartTrack
import com.oplus.wrapper.view.WindowManagerGlobal
import com.oplus.zoomwindow.OplusZoomWindowInfo
import com.oplus.zoomwindow.OplusZoomWindowManager
import app.extension.isHttpUrl
import app.extract.UrlExtractor
import app.prisavan.FlashAutoConfig
import app.prisavan.tracking.BitmapShareHelper
import app.prisavan.tracking.DSTrack
import app.prisavan.tracking.KeyLogTrack
import app.prisavan.tracking.ScreenMode
import app.prisavan.tracking.ScreenShotHandler
import app.prisavan.tracking.toPreprocessData
import data.security.DataPreprocessManager
import data.security.VoiceDataProcess
import datacollect.DataCollectRegistry
import datacollect2.DataCollectManager
import datastore.PaymentStorage
import prisavan.config.ConfigInfoManager
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import org.json.JSONObject
import pelvidex.PelviDexManager

/**
 * startInfo supplies the trigger type, CUI content, continuous-record flag, previous memory id and
 * start time that the methods below read; context is used for resources, storage and screen
 * queries.
 */
class ArticleCollector(
    private val context: Context,
    private val startInfo: CollectStartInfo
): CollectTask{

    override suspend fun startCollect(
    ): Boolean {
        LogUtil.logDebug(TAG, "startCollect start")
        var success = false
        // The start is announced and tracked before the top activity is checked, so a null top
        // activity still produces a start notification but no collection.
        DataCollectRegistry.notifyStart()
        val topActivity = OplusActivityManagerUtils.getTopActivityComponentName()
        topActivity?.let { reportStart(it) }
        LogUtil.logDebug(TAG, "currentActivity :$topActivity")
        if(topActivity != null){
            LogUtil.logDebug(TAG, "startCollect, continuousRecord: " +
                    "${startInfo.isContinuousRecord}  prevMemoryId: ${startInfo.prevMemoryId}")
            //if continuous Recording is ture, stopPrevious  & stopStructMessageProcess
            if(startInfo.isContinuousRecord && !startInfo.prevMemoryId.isNullOrEmpty()){  // 上一个需要继续追加的memoryId
                LogUtil.logDebug(TAG, "Stop previous collection, memoryId: " +
                        startInfo.prevMemoryId)
                // 终止上一个data collect
                DataCollectManager.getInstance().stopPreviousData(context)
                // 停止对话处理
                DataPreprocessManager.stopStructMessageProcess()
                VoiceDataProcess.stopVoiceMessageProcess()
            }
            // Old screenshots are cleared before a new capture so that buildPageData starts from
            // an empty handler state.
            ScreenShotHandler.clearScreenShot()
            val pageData = buildPageData(context, topActivity)
            // 更新数据与link和pageType
            var finalPageData = updateLinkAndTitle(topActivity, pageData)
            LogUtil.logDebug(TAG, "convert data start")
            val preprocessData = finalPageData.toPreprocessData(
                context, startInfo.triggerType, startInfo.cuiContent
            )
            LogUtil.logDebug(TAG, "convert data end")
            // success reflects only this first save, not the later update, and is true only when a
            // memory id was returned and the UI tip is enabled.
            val (memoryId, collected) = saveData(context, preprocessData, finalPageData.title)
            success = collected
            // Retry path: neither link was found within the default 500 ms, so the lookup runs
            // again with 5000 ms, and the rebuilt data is saved with the memoryId from the first
            // save.
            if (finalPageData.appLink == null && finalPageData.deepLink == null) {
                finalPageData = updateLinkAndTitle(topActivity, finalPageData, 5000)
                val preprocessDataNew = finalPageData.toPreprocessData(
                    context, startInfo.triggerType, startInfo.cuiContent
                )
                val resultNew = PaymentStorage.saveData(context, preprocessDataNew, memoryId)
                handleStoreResult(resultNew)
                LogUtil.logDebug(TAG, "update page title result = $resultNew")
            }
            //进行内存回收
            WindowManagerGlobal.getInstance().trimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
            //删除无用图片
            val extraData = preprocessData.extraData
            // extraData is parsed as JSON, so a non-null value that is not valid JSON makes
            // JSONObject throw here.
            if (extraData != null) {
                val json = JSONObject(extraData)
                val tailorScreenshot = json.optString("focusWindowScreenshot")
                if (!tailorScreenshot.isNullOrEmpty()) {
                    BitmapShareHelper.deleteByUri(context, tailorScreenshot)
                }
            }
            // Screenshot URIs are deleted only after both saves have finished reading them.
            BitmapShareHelper.deleteByUri(context, preprocessData.screenshot)
            //回收未用图片
            finalPageData.screenshot?.recycle()
            finalPageData.focusWindowScreenshot?.recycle()
        }
        // The returned value is the inverse of success: true when no top activity was found or
        // when the first save did not report success.
        return !success
    }

    @VisibleForTesting
    fun buildPageData(context: Context, topActivity: ComponentName): PageData{
        val collectTime = System.currentTimeMillis()
        val packageName = topActivity.packageName
        val appName = PackageManagerUtils.getAppName(context, packageName)?:"unknown app"
        val activityName = topActivity.className
        val articleContent = ArticleContent()
        var bitmap: Bitmap? = null
        var oplusWindowInfo: OplusWindowInfo? = null
        var screenMode = ScreenMode.NO_LARGE_SCREEN
        if (ScreenUtil.isFoldDeviceUnfolded(context) &&
            ScreenUtil.isUnfoldScreen(context, false)){
            val oplusWindowManager = OplusWindowManager()
            val windowInfoList = oplusWindowManager.getVisibleWindowInfo(0)
            // One known splash activity class is replaced by the main activity class of the same
            // app before the visible windows are matched by class name.
            val targetActivityName =
                if ("com.ss.android.ugc.aweme.splash.SplashActivity" == activityName)
                    "com.ss.android.ugc.aweme.main.MainActivity"
                else activityName
            oplusWindowInfo = windowInfoList.firstOrNull {
                windowInfo -> windowInfo.componentName?.className == targetActivityName
            }
            if (oplusWindowInfo!=null){
                if(oplusWindowInfo.windowingMode == 100) { //100 is float window
                    val currentZoomInfo =
                        OplusZoomWindowManager.getInstance()
                            .currentZoomWindowState
                    // The list holds the extra zoom windows from the extension bundle plus the
                    // current zoom state itself. The first entry whose zoomPkg matches the
                    // window's package supplies the frame, and the current state's rect is the
                    // fallback.
                    val zoomInfoList = (currentZoomInfo.extension
                        .getParcelableArrayList<OplusZoomWindowInfo>("ZoomWindows") ?: ArrayList()) as ArrayList<OplusZoomWindowInfo>
                    zoomInfoList.add(currentZoomInfo)
                    val targetZoomWindowInfo =
                        zoomInfoList.firstOrNull { it.zoomPkg == oplusWindowInfo?.packageName }
                    val targetZoomRect = targetZoomWindowInfo?.zoomRect
                        ?: currentZoomInfo.zoomRect
                    // The window's frame is overwritten with the zoom rect so that capture targets
                    // the floating window's on-screen area.
                    oplusWindowInfo.mFrame = targetZoomRect
                    screenMode = ScreenMode.FLOATING_WINDOW
                } else {
                    val isInSplitMode = oplusWindowInfo.extension.getBoolean("isSplit")
                    screenMode = if (isInSplitMode) ScreenMode.SPLIT_SCREEN else ScreenMode.BOTTOM_SCREEN
                }
            }else{
                screenMode = ScreenMode.NO_LARGE_SCREEN
            }
        }
        bitmap = ScreenShotHandler.captureForCollect(context, oplusWindowInfo, screenMode)
        val oplusWindowManager = OplusWindowManager()
        val windowInfoList = oplusWindowManager.getVisibleWindowInfo(0)
        // When no window was matched earlier (folded device or no match), a second lookup uses the
        // full component name. That result serves only the freeform crop check.
        if (oplusWindowInfo == null){
            oplusWindowInfo = windowInfoList.firstOrNull { it.componentName == topActivity}
        }
        // A cropped bitmap exists only for freeform windows with a capture; otherwise
        // focusWindowScreenshot is null.
        val cropBitmap = if (bitmap != null && oplusWindowInfo != null
            && WindowUtils.isFreeform(oplusWindowInfo)
        ) {
            LogUtil.logDebug(TAG, "isFlexibleFreeform")
            ScreenShotHandler.cropScreenBitmap(context, bitmap, oplusWindowInfo)
        } else {
            null
        }
        // Title, links, content and pageType are not set here; updateLinkAndTitle fills them
        // afterwards.
        return PageData(appName, packageName, activityName,
            articleContent.url, articleContent.appLink, bitmap, cropBitmap,
            articleContent.contents.joinToString(), isArticle = true,
            isOcrPage = true, isAIFluidBackList = false, collectTime, articleContent.pics)
    }
    
    @VisibleForTesting
    suspend fun retrievePageData(packageName: String, timeout: Long) : PageData? {
        LogUtil.logDebug(TAG, "retrievePageData")
        return withTimeoutOrNull(timeout) {
            suspendCancellableCoroutine<PageData?> { continuation ->
                try {
                    val urlExtractor = UrlExtractor()
                    urlExtractor.retrieveUrlAndLink(packageName) { pageData ->
                        continuation.resume(pageData)
                    }
                } catch (ex: Throwable) {
                    continuation.resume(null)
                }
            }
        }//end withTimeout
    }

    @VisibleForTesting
    suspend fun saveData(context: Context, data: PreprocessData, pageTitle: String?): Pair<String?, Boolean> {
        val memoryId = PaymentStorage.saveData(context, data)
        return if (!memoryId.isNullOrEmpty()) {
            LogUtil.logDebug(TAG, "startCollect, store success")
            // An empty or null page title falls back to a common subtitle string for the success
            // notification.
            val newPageTitle = if(pageTitle.isNullOrEmpty()){
                context.getString(R.string.memory_done_common_subtitle)
            }else{
                pageTitle
            }
            if (FlashAutoConfig.isMemoryUitipEnabled()) {
                val collectedSummary =
                    data.getCollectedTitle(context, startInfo.triggerType)
                DataCollectRegistry.notifyCollectSuccess(
                    memoryId,
                    collectedSummary,
                    context.resources.getString(R.string.article_collected),
                    newPageTitle,
                    update = false
                )
                Pair(memoryId, true)
            } else {
                LogUtil.logErrorDetail(TAG, "FlashUITipEnable is false")
                Pair(memoryId, false)
            }
        } else {
            LogUtil.logWarn(TAG, "save to AIMemory failed, result is = $memoryId")
            Pair(memoryId, false)
        }
    }

    /**
     * Records the start event and sets the component and scene category on DSTrack, ahead of the
     * capsule exposure events sent by handleStoreResult.
     */
    private fun reportStart(topActivity: ComponentName?){
        PrisaVanStartTrack.track(
            context,
            startInfo.triggerType.value,
            topActivity?.packageName,
            topActivity?.className
        )
        DSTrack.setComponent(topActivity)
        DSTrack.setSceneCategory("article_info")
    }

    /**
     * A non-empty result counts as a memory success and a started capsule exposure; empty or null
     * logs a failure and a partial-success exposure, both timed from startInfo.startTime.
     */
    private fun handleStoreResult(result:String?){
        if(!result.isNullOrEmpty()){
            KeyLogTrack.logMemorySuccess()
            DSTrack.FluidCapsuleExposure()
                .setStartTime(startInfo.startTime)
                .setStarted()
                .track()
        } else {
            KeyLogTrack.logMemoryFail("store failed")
            DSTrack.FluidCapsuleExposure()
                .setStartTime(startInfo.startTime)
                .setPartialSuccess()
                .track()
        }
    }

    @WorkerThread
    @VisibleForTesting
    private suspend fun updateLinkAndTitle(topActivity: ComponentName,
                                           pageData: PageData,
                                           requestTimeout: Long = 500): PageData {
        // When the top package equals PelviDexManager's last package, its cached pageData is used
        // without a request. Otherwise UrlExtractor is queried, and on success the content is
        // replaced with PelviDexManager's contents for the activity.
        val updatedPageData =
            if (topActivity.packageName == PelviDexManager.lastPackageName) {
                PelviDexManager.pageData
            } else {
                val targetPageData = retrievePageData(topActivity.packageName,
                    requestTimeout)
                targetPageData?.apply {
                    content = PelviDexManager.getContents(context, topActivity)
                }
            }
        if (updatedPageData != null){
            // The existing deepLink is kept if it is an http URL; otherwise deepLink takes the
            // retrieved appLink, and appLink takes the retrieved deepLink.
            val appLink = if (pageData.deepLink?.isHttpUrl() == true) pageData.deepLink else updatedPageData.appLink
            pageData.deepLink = appLink
            pageData.appLink = updatedPageData.deepLink
            pageData.title = updatedPageData.title
            pageData.content = updatedPageData.content
            pageData.dataExt = updatedPageData.dataExt
        }else{
            LogUtil.logWarn(TAG, "retrieve url and title failed, result is null")
        }
        val pageType =  if(topActivity == null){
            null
        }else{
            val requestAppName = topActivity.packageName
            val requestAppActivity = topActivity.className
            val noteType = ConfigInfoManager.getPrisaVanType(context, requestAppName, requestAppActivity)
            // pageType is derived from the configured type for this package and activity, using
            // the updated deepLink and filePath, and is null when no type is configured.
            noteType?.getPageType(pageData.deepLink, pageData.filePath)
        }
        pageData.pageType = pageType
        LogUtil.logDebug(TAG, "updated pageData = $pageData")
        return pageData
    }

    override fun stopCollect() {
        // Delegates explicitly to the CollectTask default implementation.
        super<CollectTask>.stopCollect()
    }

    override fun cancel() {
        super<CollectTask>.cancel()
    }

    companion object{
        private const val TAG = "ArticleCollector"
    }

}

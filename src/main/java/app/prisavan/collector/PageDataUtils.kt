/*
 * Gathers what is known about the app on screen at capture time and packs it into a PageData. It
 * also holds helpers for storage-permission checks, turning a screenshot URI into a shareable
 * string, decoding bitmaps and opening permission screens. getScreenshotPageData is the main path.
 * It asks a link extractor for data under a timeout and may run a mini-app article extractor. It
 * lets a content provider override links for one package, then blanks links that per-app config
 * rules reject before building the result. resolveMasterParamFlag is called from that path; the
 * other methods stand alone and share no state beyond the log tag.
 */
package app.prisavan.collector

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.os.Process
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import app.extract.FlashNoteExtractManager
import app.extract.UrlExtractor
import app.extract2.ViewVisibilityChecker
import app.extract2.ViewVisibilityChecker.ViewVisibleType
import app.prisavan.tracking.startActivityWithKeyguard
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import com.coloros.commons.ScreenUtil
import com.coloros.commons.utils.PackageManagerUtils
import com.coloros.commons.utils.StdIdSdkUtil
import com.coloros.commons.utils.WindowUtils
import com.oplus.content.OplusFeatureConfigManager
import com.oplus.gleanerservice.prisavan.framework.ability.config.FlashNoteType
import com.oplus.gleanerservice.prisavan.framework.ability.extract.ArticleContent
import com.oplus.gleanerservice.prisavan.framework.ability.extract.PageData
import com.oplus.gleanerservice.prisavan.framework.ui.ManageAllFilePermissionActivity
import prisavan.config.ConfigInfoManager
import prisavan.pick.AIFluidManager
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds no fields, so any instance works the same; every method reads its inputs from arguments or
 * system services.
 */
class PageDataUtils {
    companion object {
        private const val TAG = "PageDataUtils"
    }
    /**
     * Reports only whether the calling app itself holds all-files access, unlike
     * checkManageStoragePermission, which asks about another package.
     */
    fun isAllFilesAccessGranted(): Boolean {
        return Environment.isExternalStorageManager()
    }
    /**
     * Decides whether the hard-coded target package holds all-files access. When no AppOpsManager
     * can be obtained the answer is true, while a missing target package gives false.
     */
    fun checkManageStoragePermission(context: Context): Boolean {
        val opsMgr =try {
            context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
        }catch (e : ClassCastException){
            //AppOpsManager 类型转换异常，返回
            LogUtil.logErrorThrowable(TAG, "[checkPermissionBackground] can not get AppOpsManager object, Exception:"+e.message,e)
            return true
        }
        if(opsMgr == null){return true}
        // The uid is needed because both the app-op query and the fallback permission check are
        // keyed by uid.
        val targetAppUid = try {
            context.packageManager.getApplicationInfo("com.oplus.aimemory", PackageManager.GET_META_DATA).uid
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtil.logErrorThrowable(TAG, "[checkPermissionBackground] target app not found, Exception:" + e.message, e)
            return false
        }
        var mode = opsMgr.checkOpNoThrow("android:manage_external_storage", targetAppUid, "com.oplus.aimemory")
        val isPermissionGranted = when(mode){
            AppOpsManager.MODE_ALLOWED-> true
            AppOpsManager.MODE_IGNORED-> false
            AppOpsManager.MODE_ERRORED-> false
            // MODE_DEFAULT means the op has no explicit setting, so the grant state of the runtime
            // permission for the target uid decides instead.
            AppOpsManager.MODE_DEFAULT ->{
                val per = context.checkPermission("android.permission.MANAGE_EXTERNAL_STORAGE", Process.myPid(), targetAppUid)
                per == PackageManager.PERMISSION_GRANTED
            }
            else -> false
        }
        LogUtil.logDebug(TAG,"[checkPermissionBackground]  "+ "opMode:" + mode + ", isPermissionGranted:" + isPermissionGranted)
        return isPermissionGranted
    }
    /**
     * Returns 1 only when the config flag is exactly 1, the device is not a foldable and the
     * camera feature is present. For example, flag 1 with the feature on a non-fold device gives
     * 1, while flag 2 or any fold device gives 0. A failure while querying the feature counts as
     * absent.
     */
    fun resolveMasterParamFlag(isNeedMasterParam: Int): Int {
        return when {
            ScreenUtil.isFoldDevice(BaseApplication.getAppContext()) -> {
                LogUtil.logDebug(TAG, "getIsNeedMasterParam, is big fold device.")
                0
            }
            else -> {
                val hasLensFeature = runCatching {
                    OplusFeatureConfigManager.getInstance()
                        .hasFeature("oplus.software.camera.master.preset.import.support")
                }.getOrElse { err ->
                    LogUtil.logErrorDetail(TAG, "get masterParam feature error:" + err.message)
                    false
                }
                LogUtil.logDebug(TAG, "isNeedMasterParam: $isNeedMasterParam, camera feature: $hasLensFeature")
                if (isNeedMasterParam == 1 && hasLensFeature) {
                    1
                } else {
                    0
                }
            }
        }
    }
    /**
     * Link values start from the extractor, may be replaced by provider results, and are then
     * blanked by config rules, so the order of these steps decides which value wins. A null from
     * any optional source ends up as null fields or an empty ArticleContent rather than an error.
     */
    suspend fun getScreenshotPageData(
        context: Context, componentName: ComponentName, requestTimeout: Long = 5000L,
        flashNoteType: FlashNoteType? = null
    ): PageData {
        // Taken before any slow work, so the stored time marks when the request started.
        val cstTime = System.currentTimeMillis()
        val pkg: String = componentName.packageName
        val appName: String = run {
            PackageManagerUtils.getAppName(context, pkg)
                ?: "unknown app"
        }
        val className: String = componentName.className
        // With a freeform window on top, both the link extraction and the mini-app extraction are
        // skipped, so neither contributes data.
        val isFlexibleFree = WindowUtils.isFreeformOnTop(true)
        LogUtil.logInfo(TAG, "getScreenshotPageData isFlexibleFree: $isFlexibleFree")
        // Bridges the callback-based extractor to a coroutine. If it never calls back within
        // requestTimeout (5000 ms by default) the block yields null, and an exception while
        // starting it also resumes with null.
        val urlAndPkgInfo =
            if (isFlexibleFree) null else withTimeoutOrNull(requestTimeout) {
                val url = suspendCancellableCoroutine<PageData?> { cot ->
                    try {
                        val urlExtractor = UrlExtractor()
                        urlExtractor.retrieveUrlAndLink(pkg) { info ->
                            cot.resume(info)
                        }
                    } catch (e: Throwable) {
                        cot.resume(null)
                    }
                }
                url
            }
        // Only the two mini-app text types run the article extractor; any other type, a null type
        // or freeform mode leaves articleContent null.
        var articleContent = if (!isFlexibleFree && flashNoteType != null && (flashNoteType.textType == "wxMiniApp" ||
                    flashNoteType.textType == "zfbMiniApp")
        ) {
            val flashNoteExtractManager = FlashNoteExtractManager()
            flashNoteExtractManager.extract(context, flashNoteType, componentName, false)
        } else null

        if (articleContent == null) LogUtil.logErrorDetail(TAG, "startExtract error: content is null")
        else LogUtil.logDebug(TAG,"startExtract extractor finish. content size: ${articleContent.contents.size}")
        // Substituting an empty ArticleContent lets the later field reads run without null checks.
        articleContent = articleContent ?: ArticleContent()
        var appLink: String? = urlAndPkgInfo?.appLink
        var deepLink: String? = urlAndPkgInfo?.deepLink
        val title = urlAndPkgInfo?.title
        val content = urlAndPkgInfo?.content
        val filePath = urlAndPkgInfo?.filePath
        val dataExt = urlAndPkgInfo?.dataExt
        if (urlAndPkgInfo == null) {
            LogUtil.logWarn(TAG, "retrieve url and title failed, result is null")
        }
        // For this one package a content provider is queried for links, keyed by the ouid. Each
        // row with a non-empty url or deeplink overwrites appLink or deepLink, so with several
        // rows the last non-empty value wins. Empty or null columns leave the earlier values, and
        // a null cursor skips the loop.
        if (pkg == "tv.danmaku.bili") {
            val ouid = StdIdSdkUtil.getOuid()
            LogUtil.logDebug(TAG, "ouid: $ouid")
            val biliContent ="content://com.bilibili.lib.accessbridge.BiliAccessContentProvider/query_info?platform=oppo&oaid=$ouid".toUri()
            context.contentResolver.query(biliContent, null, null, null, null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    val url = (cursor.getString(cursor.getColumnIndexOrThrow("url")) ?: "")
                    val applink = cursor.getString(cursor.getColumnIndexOrThrow("deeplink")) ?: ""
                    LogUtil.logDebug(TAG, "get bili url: $url, applink: $applink")
                    if (url != "") appLink = url
                    if (applink != "") deepLink = applink
                }
            }
        }
        val configInfoManager = ConfigInfoManager
        val flashNoteConfig: FlashNoteType = configInfoManager.getPrisaVanType(context, pkg, className)
        flashNoteConfig.getUrlBadRuleList()?.forEach { badRule ->
            if (appLink?.contains(badRule) == true) {
                appLink = ""
                LogUtil.logDebug(TAG, "startExtract, match urlBadRule:$badRule, url is empty")
            }
        }
        flashNoteConfig.getDpBadRuleList()?.forEach { badRule ->
            if (deepLink?.contains(badRule) == true) {
                deepLink = ""
                LogUtil.logDebug(TAG, "startExtract, match dpBadRule:$badRule, applink is empty")
            }
        }
        // Runs after the bad-rule filters; an INVISIBLE result blanks both links whatever earlier
        // steps produced, and any other result leaves them unchanged.
        val viewVisibleRule = flashNoteConfig.getViewVisibleRuleItems()
        if (!viewVisibleRule.isNullOrEmpty()) {
            val visibleType = ViewVisibilityChecker.checkViewVisible(
                className, viewVisibleRule
            )
            LogUtil.logDebug(TAG, "getViewVisibleType:$visibleType")
            if (visibleType == ViewVisibleType.INVISIBLE) {
                appLink = ""
                deepLink = ""
                LogUtil.logDebug(
                    TAG, "startExtract, match viewVisibleRule is INVISIBLE, url and dp set empty"
                )
            }
        }
        val activityLabel = AIFluidManager.getTaskLabel(className)
        val isNeedMasterParam = resolveMasterParamFlag(flashNoteConfig.isNeedMasterParam)
        // Page type is computed from the already filtered appLink, so a blanked link reaches
        // getPageType as "".
        val pageType = flashNoteConfig.getPageType(appLink, filePath)
        // Arguments are positional, so their order must match the PageData constructor; the
        // literal nulls, falses and true fill fields this method does not compute.
        return PageData(
            appName,
            pkg,
            className,
            appLink,
            deepLink,
            null,
            null,
            content,
            false,
            true,
            false,
            cstTime,
            null,
            title,
            null,
            articleContent.wxAppLink,
            articleContent.zfbAppLink,
            null,
            activityLabel,
            filePath,
            articleContent.appletId,
            null,
            null,
            isNeedMasterParam,
            pageType,
            dataExt
        )
    }
    suspend fun getRealPathFromUri(context: Context, screenshotUri: String): String? {
        Log.d(TAG, "getRealPathFromUri")
        val uri = screenshotUri.toUri()
        if (uri.scheme != "content") return uri.path
        return withTimeoutOrNull(500) {
            val result = suspendCancellableCoroutine<String?> { cont ->
                try {
                    val cursor = context.contentResolver.query(
                        uri, arrayOf(MediaStore.Images.ImageColumns.DATA), null, null, null
                    )
                    cursor?.use {
                        if (it.moveToFirst()) {
                            val path = it.getString(
                                it.getColumnIndexOrThrow(
                                    MediaStore.Images.ImageColumns.DATA
                                )
                            )
                            Log.d(TAG, "getRealPathFromUri path: $path")
                            // The authority must match a provider declared in the manifest,
                            // otherwise getUriForFile throws and the catch returns the original
                            // string.
                            val fileUri = FileProvider.getUriForFile(
                                context, "com.oplus.aimemory.fileprovider", File(path ?: "")
                            )
                            cont.resume(fileUri.toString())
                        }
                    }
                } catch (e: Throwable) {
                    Log.e(TAG, "getRealPathFromUri error: ${e.message}", e)
                    cont.resume(screenshotUri)
                }
            }
            result
        }
    }

    /**
     * Returns null when the stream cannot be opened, when BitmapFactory cannot decode the data, or
     * when any throwable occurs; use closes the stream whether decoding succeeds or throws.
     */
    fun decodeBitmapFromUri(context: Context, uri: String): Bitmap? {
        var tempBitmap: Bitmap? = null
        try {
            val inputStream = context.contentResolver.openInputStream(uri.toUri())
            tempBitmap = inputStream?.use { BitmapFactory.decodeStream(it) }
        } catch (r: Throwable) {
            LogUtil.logErrorThrowable(TAG, "get uri to bitmap error ${r.message}", r)
        }
        return tempBitmap
    }

    /**
     * NEW_TASK lets the screen start from a non-activity context, and CLEAR_TOP brings back an
     * existing instance in that task instead of stacking a second one. Any failure to start it is
     * dropped without logging.
     */
    fun openAllFilePermissionPage(context: Context) {
        LogUtil.logDebug(TAG,"not granted storage permission")
        val intent = Intent(context, ManageAllFilePermissionActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

        try {
            context.startActivityWithKeyguard(intent)
        } catch (e: Throwable) {
            return
        }
    }

    /**
     * Opens the target package's permission screen through an implicit action with permissionType
     * "1". A failure, such as no activity handling the action, is logged and not rethrown.
     */
    fun openMemoryPermissionPage(context: Context) {
        LogUtil.logDebug(TAG,"not granted storage permission memory")
        try {
            val intent =Intent("com.oplus.aimemory.action.COMMON_PERMISSION")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("permissionType", "1")
            context.startActivityWithKeyguard(intent)
        } catch (e: Throwable) {
            LogUtil.logErrorThrowable(TAG, "showAllFilePermissionToMemory error ${e.message}", e)
        }
    }


}

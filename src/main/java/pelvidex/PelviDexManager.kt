package pelvidex

import android.content.ComponentName
import android.content.Context
import app.extract.UrlExtractor
import app.extract2.AppletAlipayExtractor
import app.extract2.AppletWechatExtractor
import app.extract2.HybridContentExtract
import app.extract2.NativeExtract
import app.extract2.NativeExtractSpecial
import app.extract2.RecyclerQuaroTia
import app.extract2.WebQuaroTia
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.framework.ability.config.AutoPrisaVan
import com.oplus.gleanerservice.prisavan.framework.ability.config.FlashNoteType
import com.oplus.gleanerservice.prisavan.framework.ability.extract.ArticleContent
import com.oplus.gleanerservice.prisavan.framework.ability.extract.ExtractParam
import com.oplus.gleanerservice.prisavan.framework.ability.extract.IContentExtract
import com.oplus.gleanerservice.prisavan.framework.ability.extract.PageData
import prisavan.config.ConfigInfoManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume

object PelviDexManager {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    @Volatile
    var pageData: PageData? = null

    @Volatile
    var lastPackageName: String? = null

    private var generation = 0L

    //根据页面文本类型获取对应的提取方式
    private fun createExtract(context: Context, textType: String?, isOffScreenContent: Boolean): IContentExtract {
        return when (textType) {
            "recyclerview" -> {
                RecyclerQuaroTia(context)
            }
            "webview" -> {
                WebQuaroTia(context)
            }
            "nativeSpecial" -> {
                NativeExtractSpecial(context)
            }
            "hybridSpecial" -> {
                HybridContentExtract(context)
            }
            "wxMiniApp" -> {
                AppletWechatExtractor(context)
            }
            "zfbMiniApp" -> {
                AppletAlipayExtractor(context)
            }
            else -> {
                NativeExtract(context, isOffScreenContent)
            }
        }
    }

    /**
     * 根据传入的ComponentName提取当前页面的所有内容
     *
     * @param componentName 待提取页面的 componentName
     */
    suspend fun getContents(context: Context, componentName: ComponentName?): String? {
        val flashConfig: FlashNoteType? = componentName?.run {
            ConfigInfoManager.getPrisaVanType(context, packageName, className)
        }
        LogUtil.logDebug("PelviDexManager", "flashNoteType:${flashConfig?.textType}")
        // A null componentName or a missing config gives null. Otherwise contents are joined with
        // joinToString's default ", " separator.
        return flashConfig?.let { extract(context, it, componentName, it.offScreenTextRequired)?.contents?.joinToString() }
    }

    suspend fun extract(
        context: Context,
        flashNoteType: FlashNoteType,
        componentName: ComponentName?,
        isOffScreenContent: Boolean
    ): ArticleContent? {
        LogUtil.logDebug("PelviDexManager", "extract")

        // After 5000 ms with no callback, withTimeout throws TimeoutCancellationException to the
        // caller instead of returning null.
        return withTimeout(5000L) {
            return@withTimeout suspendCancellableCoroutine<ArticleContent?> { cont ->
                val job = CoroutineScope(Dispatchers.IO).launch {
                    LogUtil.logDebug("PelviDexManager", "extracting")
                    /** 创建提取数据的类 */
                    val extractor = createExtract(context, flashNoteType.textType, isOffScreenContent)

                    try {
                        extractor.startExtract(
                            componentName,
                            ExtractParam(
                                flashNoteType.getSpecialListItems(),
                                flashNoteType.getNativeListItems(),
                                flashNoteType.getTitleSpecialListItems(),
                                flashNoteType.appletList
                            )
                        ) { _, articleContent ->
                            cont.resume(articleContent)
                        }
                    } catch (e: Throwable) {
                        // 提取异常时返回空内容
                        cont.resume(ArticleContent())
                    }
                }
                cont.invokeOnCancellation { job.cancel() }
            }
        }
    }

    suspend fun retrievePageData(packageName: String, timeout: Long = 5000L): PageData? {
        LogUtil.logDebug("PelviDexManager", "retrievePageData")

        // On timeout this throws rather than returning null. Inside startExtract's launch, that
        // is treated as no page data.
        return withTimeout(timeout) {
            suspendCancellableCoroutine<PageData?> { cont ->
                try {
                    UrlExtractor().retrieveUrlAndLink(packageName) {
                        cont.resume(it)
                    }
                } catch (e : Throwable) {
                    cont.resume(null)
                }
            }
        }
    }

    fun startExtract(autoPrisaVan: AutoPrisaVan?, context: Context) {
        val gen = synchronized(this) { ++generation }
        // Both fields are cleared so data from an earlier page is not kept.
        if (autoPrisaVan == null) {
            LogUtil.logDebug("PelviDexManager", "startExtract fail, activityName or autoPrisaVan is null")
            pageData = null
            lastPackageName = null
            return
        }

        scope.launch {
            val data = try {
                retrievePageData(autoPrisaVan.packageName)
            } catch (e: TimeoutCancellationException) {
                null
            }
            synchronized(this@PelviDexManager) { if (gen == generation) pageData = data }

            // ComponentName needs both names, so without an activity name pageData keeps no
            // extracted content.
            if (!autoPrisaVan.packageName.isNullOrEmpty() && !autoPrisaVan.activityName.isNullOrEmpty()) {
                val cmp = ComponentName(autoPrisaVan.packageName, autoPrisaVan.activityName)
                // With a safe-call assignment, the right side is skipped when pageData is null, so
                // page contents are only extracted once URL data exists.
                data?.content = getContents(context, cmp)
            }

            // This is set last, so it only changes after both lookups have finished.
            synchronized(this@PelviDexManager) { if (gen == generation) lastPackageName = autoPrisaVan.packageName }
        }
    }
}

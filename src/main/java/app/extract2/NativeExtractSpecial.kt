package app.extract2

import android.app.assist.AssistStructure
import android.app.assist.AssistStructure.ViewNode
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.ParcelFileDescriptor
import app.extension.resumeIfActive
import app.prisavan.tracking.PrisaVanUtils
import com.coloros.commons.LogUtil
import com.coloros.commons.utils.OplusActivityManagerUtils
import com.oplus.gleanerservice.prisavan.framework.ability.extract.ArticleContent
import com.oplus.gleanerservice.prisavan.framework.ability.extract.ExtractParam
import com.oplus.gleanerservice.prisavan.framework.ability.extract.IContentExtract
import com.oplus.viewextract.ViewExtractSDK
import com.oplus.viewextract.ViewExtractSDK.OnExtractBitmapCallback
import com.oplus.viewextract.ViewExtractSDK.OnExtractViewTreeCallback
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 *  Android 特殊控件。
 */
class NativeExtractSpecial(context: Context) : IContentExtract(context), OnExtractViewTreeCallback {
    private var callBack: ((Int, ArticleContent?) -> Unit)? = null
    private var className: String? = null
    /**
     * Assigned only after the parameter check in startExtract passes, and the tree request is made
     * only after that.
     */
    private lateinit var param: ExtractParam

    // 提取过程中创建的图片文件
    private val bitmapFiles = mutableMapOf<Int, Pair<File, ParcelFileDescriptor>>()
    private var title: String = ""

    companion object {
        private const val TAG = "NativeExtractSpecial"

        /**
         * Returns null when the node, its extras or the "extraClassName" entry is absent.
         */
        private fun getExtraClassName(node: ViewNode?): String? {
            var extraName: String? = null
            node?.apply {
                extras?.apply {
                    extraName = getString("extraClassName")
                }
            }
            return extraName
        }
    }

    /**
     * Closes the descriptor, deletes the file and drops the entry. An unknown id does nothing, and
     * any exception is swallowed so cleanup never propagates.
     */
    private fun releaseBitmap(id: Int) {
        try {
            bitmapFiles[id]?.let {
                it.second.close()
                if (it.first.exists()) {
                    it.first.delete()
                }
                bitmapFiles.remove(id)
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Blocks the calling thread for up to 1000 ms per view. An empty or missing "text" does not
     * resume the coroutine, so that case waits until the timeout.
     */
    private fun getBitmapBytViewUniqueId(id: Int): String? =
        runBlocking {
            withTimeout(1000) {
                suspendCancellableCoroutine<String?> { continuation ->
                    LogUtil.logDebug(TAG, "extractBitmap, id: $id")
                    try {
                        val file =
                            File(context.applicationContext.filesDir, System.currentTimeMillis().toString() + ".png")
                        val pfd = ParcelFileDescriptor.open(
                            file,
                            ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE,
                        )
                        // Recorded before the SDK call so the file is closed and deleted on every
                        // path, including the catch below.
                        bitmapFiles[id] = Pair(file, pfd)

                        val callback = object : OnExtractBitmapCallback {
                            override fun onError(errCode: Int) {
                                super.onError(errCode)
                                continuation.resumeIfActive(null)
                            }

                            override fun onExtractBitmap(
                                id: Int,
                                result: Boolean,
                                bundle: Bundle,
                            ) {
                                // The file is released as soon as the SDK reports; the result is
                                // read from the bundle.
                                releaseBitmap(id)
                                val value = bundle.getString("text")
                                if (value.isNullOrEmpty()) {
                                    return
                                }

                                continuation.resumeIfActive(value)
                            }
                        }
                        ViewExtractSDK.getBitmapBytViewUniqueId(callback, className, Bundle(), id, pfd)
                    } catch (e: Throwable) {
                        LogUtil.logDebug(TAG, "extractBitmap failed: ${e.message}")
                        releaseBitmap(id)
                        continuation.resumeIfActive(null)
                    }
                }
            }
        }

    private fun collectNodeText(node: ViewNode, contents: MutableList<String>, viewList: MutableList<Pair<String, Any>>) {
        val viewExtraClassName = getExtraClassName(node)
        if (!viewExtraClassName.isNullOrEmpty()) {
            // If a class is in both lists, the native path wins. Native views use their own text,
            // while special views with a non-zero size go through the blocking bitmap extraction.
            if (param.containInNatives(viewExtraClassName)) {
                node.text?.let {
                    if (LogUtil.logEnabled) {
                        LogUtil.logDebug(TAG, "traverseNode, native extraName: $viewExtraClassName, text: $it")
                    }
                    contents.add(it.toString())
                }
            } else if (node.width > 0 && node.height > 0) {
                if (param.containInSpecials(viewExtraClassName)) {
                    val bitmapText = getBitmapBytViewUniqueId(ViewExtractSDK.getViewUniqueId(node.autofillId))
                    if (bitmapText != null) {
                        if (LogUtil.logEnabled) {
                            LogUtil.logDebug(TAG, "traverseNode, special extraName: $viewExtraClassName, text: $bitmapText")
                        }
                        // Keeps the raw text in discovery order; the first entry is the only title
                        // candidate.
                        viewList.add(Pair(viewExtraClassName, bitmapText))
                        // Contents get the stripped text, while viewList keeps it unstripped for
                        // the title.
                        contents.add(PrisaVanUtils.removeInvalidChars(bitmapText))
                    }
                }
            }
        }

        // Children are visited even when this node matched, so nested matches are also collected.
        for (childIndex in 0 until node.childCount) {
            val childNode = node.getChildAt(childIndex)
            collectNodeText(childNode, contents, viewList)
        }
    }

    override fun onError(errorCode: Int) {
        LogUtil.logDebug(TAG, "errorCode :$errorCode")
        callBack?.invoke(-1, null)
    }

    override fun onViewAssistStructureCallBack(assistStructure: AssistStructure) {
        LogUtil.logDebug(TAG, "onViewAssistStructureCallBack")

        val pageComponent = assistStructure.activityComponent
        val shortName = pageComponent.shortClassName
        LogUtil.logDebug(TAG, "pageComponent = $pageComponent shortName = $shortName")

        val contentList = mutableListOf<String>()
        val viewList = mutableListOf<Pair<String, Any>>()
        for (windowNodeIndex in 0 until assistStructure.windowNodeCount) {
            val windowNode = assistStructure.getWindowNodeAt(windowNodeIndex)
            val rootViewNode = windowNode.rootViewNode
            collectNodeText(rootViewNode, contentList, viewList)
        }

        // The title comes only from the first special view, and only if its class is in the title
        // list.
        if (param.titleSpecialList != null) {
            if (viewList.isNotEmpty() && param.containInTitle(viewList[0].first)) {
                LogUtil.logDebug(TAG, "traverseNode special title value: ${viewList[0].first}")
                title = viewList[0].second.toString()
            } else {
                LogUtil.logDebug(TAG, "traverseNode special no title")
            }
        } else {
            LogUtil.logDebug(TAG, "traverseNode special no title")
        }

        // All texts become one string joined with ", ", e.g. ["a", "b"] gives "a, b".
        callBack?.invoke(1, ArticleContent(title, mutableListOf(contentList.joinToString())))
        if (bitmapFiles.isNotEmpty()) {
            // Copy the keys, releaseBitmap removes entries from the map
            for (key in bitmapFiles.keys.toList()) {
                releaseBitmap(key)
            }
        }
    }

    override fun startExtract(
        componentName: ComponentName?,
        extractParam: ExtractParam?,
        callBack: ((Int, ArticleContent?) -> Unit)?,
    ) {
        LogUtil.logDebug(TAG, "startExtract, componentName = $componentName")
        this.callBack = callBack
        // Rejects when both specialList and nativeList are null or empty; `isEmpty() != false` is
        // true for both cases.
        if (extractParam == null ||
            ((extractParam.specialList?.isEmpty() != false) && (extractParam.nativeList?.isEmpty() != false))
        ) {
            // The failure is reported and param stays unset, so no tree request is made.
            this.callBack?.invoke(-1, null)
            LogUtil.logErrorDetail(TAG, "startExtract failed, widgets is null")
            return
        }
        this.param = extractParam
        LogUtil.logDebug(TAG, "startExtract, param:${this.param}")

        className = componentName?.className ?: OplusActivityManagerUtils.getTopActivityClassName()
        ViewExtractSDK.requestQuaroTiaTree(this, Bundle(), className)
    }
}

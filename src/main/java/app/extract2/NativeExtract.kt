package app.extract2

import android.app.assist.AssistStructure
import android.app.assist.AssistStructure.ViewNode
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.util.ArrayMap
import app.prisavan.tracking.WindowMetricsHelper
import com.coloros.commons.LogUtil
import com.coloros.commons.utils.OplusActivityManagerUtils
import com.oplus.gleanerservice.prisavan.framework.ability.extract.ArticleContent
import com.oplus.gleanerservice.prisavan.framework.ability.extract.ExtractParam
import com.oplus.gleanerservice.prisavan.framework.ability.extract.IContentExtract
import com.oplus.viewextract.ViewExtractSDK
import com.oplus.viewextract.ViewExtractSDK.OnExtractViewTreeCallback

/**
 * Android Native View.
 */
class NativeExtract(
    context: Context,
    private val isOffScreenContent: Boolean,
) : IContentExtract(context) {
    companion object {
        private const val TAG = "NativeExtract"
    }

    /**
     * Offsets summed over all ancestors; the default all-zero value is used for each window's
     * root.
     */
    data class ParentNodeInfo(
        val parentX: Int = 0,
        val parentY: Int = 0,
        val parentScrollX: Int = 0,
        val parentScrollY: Int = 0,
    )

    private val screenSize by lazy {
        WindowMetricsHelper.getWindowSize(context)
    }
    /**
     * Index 1 of the window size is taken as the height; it is read once per instance and then
     * cached.
     */
    private val screenHeight by lazy { screenSize[1] }

    /**
     * A node counts as off screen when it comes within 400 px of the window's top or bottom edge,
     * using only vertical offsets. With screenHeight 2400, a node spanning 300..900 is off screen
     * (300 < 400), one spanning 500..1900 is not, and one ending at 2100 is (2100 > 2000).
     */
    private fun isOffScreenNode(viewNode: AssistStructure.ViewNode, parentInfo: ParentNodeInfo): Boolean {
        val margin = 400
        // remove top and bottom margin
        val top = parentInfo.parentY + viewNode.top - parentInfo.parentScrollY
        if (top < margin) {
            return true
        }
        val bottom = parentInfo.parentY + viewNode.top + viewNode.height - parentInfo.parentScrollY
        if (bottom > screenHeight - margin) {
            return true
        }

        return false
    }

    /**
     * Collect the text of the view node.
     * @param node The view node to collect text from
     * @param article The article content to store the text. If this is the first text
     * encountered, it will also be stored as the title.
     * @param parentInfo Accumulated position and scroll offsets of the parent nodes.
     */
    fun collectNodeText(node: ViewNode, article: ArticleContent, parentInfo: ParentNodeInfo) {
        if (node.text?.isNotEmpty() == true) {
            // A null title stays null; only an empty title is replaced, so it receives the first
            // non-empty text in traversal order.
            if (article.title?.isEmpty() == true) {
                article.title = node.text.toString()
            }
            // Every non-empty text goes into contents, including the one used as title. Off-screen
            // text is added a second time to offScreenContent.
            article.contents.add(node.text.toString())
            if (isOffScreenContent && isOffScreenNode(node, parentInfo)) {
                // offScreenContent is non-null only in off-screen mode, so the safe call adds
                // nothing otherwise.
                article.offScreenContent?.add(node.text.toString())
            }
        }
        for (childIndex in 0 until node.childCount) {
            val childNode = node.getChildAt(childIndex)
            // Depth-first pre-order, so text order follows the view tree. Each child gets this
            // node's left/top and scroll added to the running totals.
            collectNodeText(
                childNode,
                article,
                ParentNodeInfo(
                    parentInfo.parentX + node.left,
                    parentInfo.parentY + node.top,
                    parentInfo.parentScrollX + node.scrollX,
                    parentInfo.parentScrollY + node.scrollY,
                ),
            )
        }
    }

    /**
     * [ViewExtractSDK.OnExtractViewTreeCallback] to get the view tree from the current activity.
     * It will then use [AssistStructure] to traverse the view tree and collect the text within
     * the views.
     */
    private inner class ViewTreeCallback(private val callBack: ((Int, ArticleContent?) -> Unit)?) : OnExtractViewTreeCallback {
        override fun onError(errorCode: Int) {
            LogUtil.logDebug(TAG, "errorCode :$errorCode")
            // -1 with null content signals failure; success reports 1 with the content.
            callBack?.invoke(-1, null)
        }

        override fun onExtractBitmap(id: Int, result: Boolean, bundle: Bundle?) {
            super.onExtractBitmap(id, result, bundle)
            LogUtil.logDebug(TAG, "onExtractBitmap")
        }

        override fun onExtractBitmaps(viewIdResultMap: ArrayMap<Int?, Boolean?>?, bundle: Bundle?) {
            super.onExtractBitmaps(viewIdResultMap, bundle)
            LogUtil.logDebug(TAG, "onExtractBitmaps")
        }

        override fun onHandleAssistData(bundle: Bundle?) {
            super.onHandleAssistData(bundle)
            LogUtil.logDebug(TAG, "onHandleAssistData")
        }

        override fun onViewAssistStructureCallBack(assistStructure: AssistStructure) {
            LogUtil.logDebug(TAG, "onViewAssistStructureCallBack")

            val pageComponent = assistStructure.activityComponent
            val shortName = pageComponent.shortClassName
            LogUtil.logDebug(TAG, "pageComponent = $pageComponent shortName = $shortName")

            val content = ArticleContent()
            if (isOffScreenContent) {
                // Created only in this mode, so collectNodeText has a list to append to.
                content.offScreenContent = mutableListOf()
            }
            // Text from all windows is merged into one article, and each root starts from zero
            // offsets.
            for (windowNodeIndex in 0 until assistStructure.windowNodeCount) {
                val windowNode = assistStructure.getWindowNodeAt(windowNodeIndex)
                val rootViewNode = windowNode.rootViewNode

                collectNodeText(rootViewNode, content, ParentNodeInfo())
            }

            LogUtil.logDebug(TAG, "onViewAssistStructureCallBack: extractContentBean.articleList.size: ${content.contents.size}, content.offScreenContent.size: ${content.offScreenContent?.size}")
            callBack?.invoke(1, content)
        }
    }

    override fun startExtract(
        componentName: ComponentName?,
        extractParam: ExtractParam?,
        callBack: ((Int, ArticleContent?) -> Unit)?,
    ) {
        LogUtil.logDebug(TAG, "componentName = $componentName")

        val viewTreeCallback = ViewTreeCallback(callBack)

        val settings = Bundle()
        settings.putBoolean("useCurrentActivity", true)
        // With no componentName, the current top activity's class is used.
        val className = componentName?.className ?: OplusActivityManagerUtils.getTopActivityClassName()
        ViewExtractSDK.requestQuaroTiaTree(viewTreeCallback, settings, className)
    }
}

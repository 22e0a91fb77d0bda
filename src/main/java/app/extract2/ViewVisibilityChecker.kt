package app.extract2

import android.app.assist.AssistStructure
import android.app.assist.AssistStructure.ViewNode
import android.os.Bundle
import android.view.View
import app.extension.resumeIfActive
import com.coloros.commons.LogUtil
import com.oplus.viewextract.ViewExtractSDK
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Whether the views that a page's visibility rule names are shown: the rule lists view ids
 * (resource entry names). A page on which any of them is shown (it and all its parents visible)
 * is VISIBLE, one on which none is shown is INVISIBLE; UNKNOWN when the page's views could not be
 * read.
 */
object ViewVisibilityChecker {
    private const val TAG = "ViewVisibilityChecker"
    private const val TIMEOUT = 1000L

    enum class ViewVisibleType { VISIBLE, INVISIBLE, UNKNOWN }

    suspend fun checkViewVisible(activityName: String, viewVisibleRule: List<String>): ViewVisibleType {
        val structure = withTimeoutOrNull(TIMEOUT) {
            suspendCancellableCoroutine<AssistStructure?> { continuation ->
                ViewExtractSDK.requestQuaroTiaTree(object : ViewExtractSDK.OnExtractViewTreeCallback {
                    override fun onViewAssistStructureCallBack(assistStructure: AssistStructure) {
                        continuation.resumeIfActive(assistStructure)
                    }

                    override fun onError(errorCode: Int) {
                        LogUtil.logDebug(TAG, "view tree of $activityName: error $errorCode")
                        continuation.resumeIfActive(null)
                    }
                }, Bundle(), activityName)
            }
        } ?: return ViewVisibleType.UNKNOWN
        val ids = viewVisibleRule.map { it.trim() }.toSet()
        val shown = (0 until structure.windowNodeCount).any {
            isShown(structure.getWindowNodeAt(it).rootViewNode, ids)
        }
        return if (shown) ViewVisibleType.VISIBLE else ViewVisibleType.INVISIBLE
    }

    private fun isShown(node: ViewNode, ids: Set<String>): Boolean =
        node.visibility == View.VISIBLE &&
            (node.idEntry in ids || (0 until node.childCount).any { isShown(node.getChildAt(it), ids) })
}

/*
 * Captures the camera preview as a Bitmap by asking the view-extraction SDK for the foreground
 * activity's view tree, then searching each window for a target view. The target's id and class
 * come from a version-matched screenshot rule, or from the SurfaceView defaults in the companion
 * object. The matched node is handed to getBitmap, which yields a file path; the file is decoded,
 * rotated to screen orientation on large-screen devices, and the file is deleted. The
 * extractCameraBitmap coroutine waits on ViewTreeCallback's callback, which resumes it with the
 * bitmap or null.
 */
package app.extract2

import android.app.assist.AssistStructure
import android.app.assist.AssistStructure.ViewNode
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Bundle
import android.view.Surface
import app.rule.getBitmap
import app.prisavan.tracking.BitmapShareHelper
import app.prisavan.tracking.FunctionSupportUtils
import com.coloros.commons.LogUtil
import com.coloros.commons.utils.OplusActivityManagerUtils
import com.coloros.commons.utils.WindowUtils
import com.oplus.gleanerservice.prisavan.framework.ability.config.FlashNoteType
import com.oplus.smartanalysis.util.getVersionName
import com.oplus.viewextract.ViewExtractSDK
import java.io.File
import prisavan.version.VersionMatchUtils
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import app.extension.decodeBase64Twice

/**
 * CameraBitmapExtract
 *
 * @description: 获取SurfaceView的bitmap
 */
class CameraBitmapExtract(val context: Context, val flashNoteType: FlashNoteType) {

    /**
     * 提取相机截图
     * @param activityName Activity类名
     * @return Bitmap 截图
     */
    suspend fun extractCameraBitmap(activityName: String?): Bitmap? {
        // Capture runs only when a screenshot rule is configured or the activity is the camera's
        // main class; every other case returns null without touching the SDK.
        return if ((flashNoteType.screenshotRule != null) || (activityName == "com.oplus.camera.Camera")) {
            // If the callback has not fired within 2000 ms, withTimeout throws rather than
            // returning null.
            withTimeout(2000) {
                return@withTimeout suspendCancellableCoroutine { cancellableContinuation ->
                    CoroutineScope(Dispatchers.Default).launch {
                        try {
                            // The callback passed here is what resumes the suspended caller, so
                            // the result arrives through ViewTreeCallback rather than as a return
                            // value.
                            requestViewTree(activityName) { bitmap ->
                                cancellableContinuation.resume(bitmap)
                            }
                        } catch (throwable: Throwable) {
                            // Any error thrown while starting the request resumes the caller with
                            // null.
                            cancellableContinuation.resume(null)
                        }
                    }
                }
            }
        } else {
            null
        }
    }

    /**
     * A null activity name falls back to the current top activity's class name, which is then used
     * both for the request and inside the callback.
     */
    fun requestViewTree(activityName: String?, callBack: ((Bitmap?) -> Unit)?) {
        val currentTopActivity = activityName ?: OplusActivityManagerUtils.getTopActivityClassName()
        ViewExtractSDK.requestQuaroTiaTree(
            ViewTreeCallback(currentTopActivity, callBack),
            Bundle(),
            currentTopActivity
        )
    }

    /**
     * 查找viewNode
     */
    fun findViewNode(viewNode: ViewNode, targetId: String, targetViewClassName: String?): ViewNode? {
        // Null text, id and class become empty strings, so a null targetViewClassName can never
        // match.
        val nodeText = viewNode.text ?: ""
        val nodeId = viewNode.idEntry ?: ""
        val className = viewNode.className ?: ""
        // 找到RootView节点
        if (nodeId == targetId && className == targetViewClassName) {
            LogUtil.logDebug(
                "CameraNativeExtract",
                "traverseNode text = $nodeText id = $nodeId className = $className id= ${viewNode.id}"
            )
            return viewNode
        }
        // Depth-first, pre-order search that returns the first match, so an earlier sibling's
        // subtree wins over later siblings.
        for (i in 0 until viewNode.childCount) {
            val child: ViewNode = viewNode.getChildAt(i)
            val result = findViewNode(child, targetId, targetViewClassName)
            if (result != null) {
                return result
            }
        }
        return null
    }

    /**
     * bitmap本地存储路径转成bitmap
     * @param path String
     * @return Bitmap?
     */
    private fun decodeBitmapFile(path: String): Bitmap? {
        val file = File(path)
        // A path with no file behind it gives null, which rotateBitmap then passes through as
        // null.
        return if (file.exists()) {
            BitmapFactory.decodeFile(file.absolutePath)
        } else {
            null
        }
    }

    /**
     * Inner class, so it reads flashNoteType and context from the enclosing extractor.
     */
    inner class ViewTreeCallback(private val activityName: String?, private val callBack: ((Bitmap?) -> Unit)?) :
        ViewExtractSDK.OnExtractViewTreeCallback {

        override fun onViewAssistStructureCallBack(assistStructure: AssistStructure) {
            with(assistStructure) {
                val windowCount = windowNodeCount
                for (i in 0 until windowCount) {
                    val windowNode = getWindowNodeAt(i)
                    // The rule is chosen per window from the installed camera package's version
                    // name, and is null when no rule is configured.
                    val screenshotRule = flashNoteType.screenshotRule?.let {
                        VersionMatchUtils.selectScreenshotRule(
                            getVersionName(
                                context,
                                CAMERA_PACKAGE_NAME
                            ),
                            it
                        )
                    }
                    val targetId = screenshotRule?.viewId ?: CAPTURE_ID
                    val targetViewClassName = screenshotRule?.viewClassName ?: CLASS_NAME
                    LogUtil.logDebug(
                        "CameraNativeExtract",
                        "targetId:$targetId  targetViewClassName:$targetViewClassName"
                    )
                    val result = findViewNode(windowNode.rootViewNode, targetId, targetViewClassName)
                    // Only the first window with a matching node is used; the return after it
                    // leaves the callback entirely, so the callback fires once.
                    result?.let { node ->
                        runBlocking {
                            // runBlocking waits for this block, so the callback and the file
                            // deletion both finish before onViewAssistStructureCallBack returns.
                            async {
                                val bitmapUriStr = node.idEntry?.run {
                                    getBitmap(node, activityName ?: "", this, true)
                                } ?: ""

                                LogUtil.logDebug(
                                    "CameraNativeExtract",
                                    "callBack----uri:${bitmapUriStr.decodeBase64Twice()}"
                                )

                                val bitmap = decodeBitmapFile(bitmapUriStr)
                                // 大屏设备上按屏幕方向旋转相机截图
                                val degree = if (FunctionSupportUtils.isTabletOrBigFold(context)) {
                                    val rotation = WindowUtils.getRotation(context)
                                    LogUtil.logDebug(
                                        "CameraNativeExtract",
                                        "isLargeScreenMode screenRotate:$rotation"
                                    )
                                    // The bitmap is turned against the screen rotation, for
                                    // example ROTATION_90 maps to -90 degrees and ROTATION_270 to
                                    // 90.
                                    when (rotation) {
                                        Surface.ROTATION_90 -> -90f
                                        Surface.ROTATION_270 -> 90f
                                        Surface.ROTATION_180 -> 180f
                                        else -> 0f
                                    }
                                } else {
                                    0f
                                }
                                callBack?.invoke(rotateBitmap(bitmap, degree))
                                // Deleting after the callback is fine because the bitmap has
                                // already been decoded into memory.
                                BitmapShareHelper.deleteFile(bitmapUriStr)
                            }.await()
                        }
                        return
                    }
                }
                // Reached only when no window contains the target view.
                callBack?.invoke(null)
                LogUtil.logWarn("CameraNativeExtract", "callBack----bitmap= null")
            }
        }

        override fun onError(errorCode: Int) {
            LogUtil.logDebug("CameraNativeExtract", "errorCode :$errorCode")
            callBack?.invoke(null)
        }

    }

    /**
     * Returns the input unchanged for 0 degrees and null for a null input.
     */
    fun rotateBitmap(bitmap: Bitmap?, degrees: Float): Bitmap? {
        bitmap ?: return null
        if (degrees == 0f) return bitmap
        
        val matrix = Matrix().apply {
            if (degrees == 90f || degrees == -90f) {
                // 对于90度旋转，需要先将图像平移到原点，然后旋转，最后再平移回来
                val sx = bitmap.width
                val sy = bitmap.height
                val centerX = sx / 2f
                val centerY = sy / 2f

                // For ±90 the image is scaled about its centre by swapped ratios before rotating;
                // a 1000x500 bitmap becomes 500x1000, then rotates back into a 1000x500 footprint,
                // so the output keeps the original dimensions.
                preTranslate(-centerX, -centerY)
                postScale(sy.toFloat() / sx, sx.toFloat() / sy)
                postRotate(degrees)
                postTranslate(centerX, centerY)
            } else {
                // 180 degrees needs no scaling because width and height stay the same.
                postRotate(degrees)
            }
        }

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
    
    companion object {
        private const val CAMERA_PACKAGE_NAME = "com.oplus.camera"
        /**
         * Default id entry searched for when no screenshot rule supplies a view id.
         */
        private const val CAPTURE_ID = "gl_root_view"
        private const val CLASS_NAME = "android.view.SurfaceView"
    }
}

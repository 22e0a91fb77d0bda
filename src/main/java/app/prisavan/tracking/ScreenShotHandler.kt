/*
 * Takes screenshots of the default display with chosen system windows left out, keeps one capture
 * in preShotBitmap for reuse, crops captures to a window, and judges whether capturing is allowed.
 * captureForCollect and captureForAnim pick the windows to omit from the visible window list,
 * build a Config and reach captureExcluding. captureExcluding derives the crop rectangle from the
 * ScreenMode and calls the native screenshot. The cached bitmap is returned by later
 * captureOrCached calls whatever their Config, until clearScreenShot recycles and drops it, so a
 * caller needing a fresh image must clear first.
 */
package app.prisavan.tracking

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.view.Display
import android.view.OplusWindowManager
import android.view.SurfaceControl
import app.extract.ExtractUtils
import windowing.WindowingModes
import com.coloros.commons.LogUtil
import com.coloros.commons.ScreenUtil
import com.coloros.commons.compats.OplusSurfaceControlNativeCompat
import com.oplus.app.OplusWindowInfo
import com.oplus.wrapper.view.WindowManager.LayoutParams
import java.util.concurrent.atomic.AtomicReference

object ScreenShotHandler {
    private const val TAG = "ScreenShotHandler"

    private val preShotBitmap = AtomicReference<Bitmap?>(null)
    /**
     * Created on first use and shared by both capture paths.
     */
    private val windowManager = lazy { OplusWindowManager() }
    /**
     * Window types whose surfaces are left out of animation captures; this is the same list as
     * excludedTypes without TYPE_TOAST.
     */
    private val boxedTypes = arrayOf(
        2314,
        LayoutParams.TYPE_NAVIGATION_BAR,
        LayoutParams.TYPE_NAVIGATION_BAR_PANEL,
        android.view.WindowManager.LayoutParams.TYPE_STATUS_BAR,
        LayoutParams.TYPE_STATUS_BAR_SUB_PANEL,
        LayoutParams.TYPE_VOLUME_OVERLAY
    )
    /**
     * Default types left out of cached and collect captures; unlike boxedTypes, this list also
     * drops toasts.
     */
    private val excludedTypes = intArrayOf(
        2314,
        LayoutParams.TYPE_NAVIGATION_BAR,
        LayoutParams.TYPE_NAVIGATION_BAR_PANEL,
        android.view.WindowManager.LayoutParams.TYPE_STATUS_BAR,
        LayoutParams.TYPE_STATUS_BAR_SUB_PANEL,
        LayoutParams.TYPE_VOLUME_OVERLAY,
        android.view.WindowManager.LayoutParams.TYPE_TOAST
    )

    private fun getWindowManager(): OplusWindowManager {
        return windowManager.value
    }

    @JvmStatic
    fun isSafeToCapture(
        context: Context,
        windowInfo: OplusWindowInfo? = null,
        largeScreenNoteType: ScreenMode = ScreenMode.NO_LARGE_SCREEN
    ): Boolean {
        LogUtil.logDebug(TAG, "checkSafeViewLayer start")
        // Null here means the capture failed or produced nothing; a successful call also leaves
        // its bitmap cached for later captures.
        if (captureForCollect(context, windowInfo, largeScreenNoteType) == null) {
            LogUtil.logDebug(TAG, "checkSafeViewLayer result false: bitmap is null because sensitive")
            return false
        }

        // Any visible window with FLAG_SECURE makes the result false; a null window list skips the
        // loop, and the result is true.
        val windows = OplusWindowManager().allVisibleWindowInfo
        windows?.let {
            for (window in it) {
                if ((window.windowAttributes.flags and android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0) {
                    LogUtil.logDebug(TAG, "checkSafeViewLayer result false: window is secure")
                    return false
                }
            }
        }
        return true
    }

    @JvmStatic
    fun clearScreenShot() {
        LogUtil.logDebug(TAG, "clearScreenShot")
        // getAndSet takes the bitmap out of the cache atomically, so concurrent clears never
        // recycle the same bitmap twice.
        val bitmap = preShotBitmap.getAndSet(null)
        bitmap?.takeIf { !it.isRecycled }?.recycle()
    }

    @JvmStatic
    fun cropScreenBitmap(
        context: Context,
        screenBitmap: Bitmap,
        windowInfo: OplusWindowInfo
    ): Bitmap? {
        return cropToWindow(context, screenBitmap, windowInfo)
    }

    private fun cropToWindow(
        context: Context,
        screenBitmap: Bitmap,
        windowInfo: OplusWindowInfo
    ): Bitmap? {
        val frameRect = windowInfo.mFrame
        val boundsRect = windowInfo.mBounds
        // Frame height over bounds height maps bounds coordinates into the frame's scale. Example:
        // a frame height of 1200 with bounds (0, 0, 1080, 2400) gives scale 0.5 and the rectangle
        // (0, 0, 539, 1199), because right and bottom subtract 0.5 before truncating.
        val scale = 1.0f * frameRect.height() / boundsRect.height()
        LogUtil.logDebug(TAG, "mFrame:$frameRect bounds:$boundsRect  scale:$scale")
        val leftValue = (boundsRect.left * scale).toInt()
        val topValue = (boundsRect.top * scale).toInt()
        val rightValue = (boundsRect.right * scale - 0.5f).toInt()
        val bottomValue = (boundsRect.bottom * scale - 0.5f).toInt()
        val realRightRect =
            Rect(leftValue, topValue, rightValue, bottomValue)
        val fullScreenSize: Pair<Int, Int> = ScreenUtil.getRealScreenSize(context)
        LogUtil.logDebug(TAG, "realRightRect:$realRightRect  fullScreenSize:$fullScreenSize")

        val result = runCatching {
            val newScreenBitmap =
                if (realRightRect.left < 0 || frameRect.right > fullScreenSize.first) {
                    LogUtil.logDebug(TAG, "realRightRect out bitmapRect")
                    screenBitmap
                } else {
                    LogUtil.logDebug(TAG, "realRightRect in bitmapRect")
                    // The crop is anchored to the right edge of the source: x is the bitmap width
                    // minus the rectangle width, and y is the scaled top.
                    Bitmap.createBitmap(
                        screenBitmap,
                        screenBitmap.width - realRightRect.width(),
                        topValue,
                        realRightRect.width(),
                        realRightRect.height()
                    )
                }
            newScreenBitmap
        }

        val exception = result.exceptionOrNull()
        exception?.run { LogUtil.logErrorDetail(TAG, "crop bitmap fail, ${message}") }
        // If createBitmap throws, for example when the region falls outside the source, the
        // uncropped screenshot is returned instead of null.
        return result.getOrDefault(screenBitmap)
    }

    @JvmStatic
    fun captureForAnim(
        context: Context,
        disableCache: Boolean = false,
        windowInfo: OplusWindowInfo? = null,
        avoidWindowBGBlack: Boolean = false,
        largeScreenNoteType: ScreenMode = ScreenMode.NO_LARGE_SCREEN
    ): Bitmap? {
        val config = Config(windowInfo, avoidWindowBGBlack, largeScreenNoteType)
        val result = runCatching {
            val windowManager = getWindowManager()
            val windows = windowManager.getVisibleWindowInfo(Display.DEFAULT_DISPLAY)
            // A fresh, uncached capture is taken when disableCache is set or when any visible
            // window is fullscreen, has windowName com.heytap.speechassist or LocalToast, has type
            // TYPE_TOAST, or belongs to com.oplus.gleanerservice; otherwise the cached capture is
            // reused.
            val animBitmap =
                if (disableCache || windows.any { it.windowingMode == WindowingModes.WINDOWING_MODE_FULLSCREEN || it.windowName == "com.heytap.speechassist" || it.type == android.view.WindowManager.LayoutParams.TYPE_TOAST || it.windowName == "LocalToast" || it.packageName == "com.oplus.gleanerservice" }) {
                    val filterWindows = ExtractUtils.run {
                        windows.filterWindows {
                            // Only windows with a surface can be excluded; of those, the boxed
                            // types and every gleaner service window are left out of the image.
                            it?.mSurfaceControl != null &&
                                    (boxedTypes.contains(it.type) || it.packageName == "com.oplus.gleanerservice")
                        }
                    }
                    captureExcluding(context, filterWindows, config)
                } else {
                    captureOrCached(context, config)
                }
            animBitmap
        }

        val exception = result.exceptionOrNull()
        exception?.run { LogUtil.logErrorDetail(TAG, "getScreenBitmapForAnim fail, ${message}") }
        // Any exception is logged and turned into null.
        return result.getOrNull()
    }

    @JvmStatic
    fun captureForCollect(
        context: Context,
        windowInfo: OplusWindowInfo?,
        largeScreenNoteType: ScreenMode
    ): Bitmap? {
        LogUtil.logDebug(
            TAG,
            "getScreenBitmapForCollect: largeScreenNoteType:$largeScreenNoteType  windowInfo:$windowInfo"
        )
        val config = Config(windowInfo, false, largeScreenNoteType)
        return captureOrCached(context, config)
    }

    /**
     * A cached bitmap that is not recycled is returned as it is, even if config differs from the
     * one it was taken with; only a new capture is stored.
     */
    private fun captureOrCached(context: Context, config: Config): Bitmap? {
        var bitmap = preShotBitmap.get()
        if (bitmap != null && !bitmap.isRecycled) {
            LogUtil.logDebug(TAG, "mPreShotBitmap")
        } else {
            bitmap = runCatching {
                captureScreenshot(context, config)?.also { preShotBitmap.set(it) }
            }.getOrNull()
        }
        return bitmap
    }

    private fun captureExcluding(
        context: Context,
        excludeLayers: Array<SurfaceControl>?,
        config: Config
    ): Bitmap? {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as? android.view.WindowManager ?: return null
        val windowInfo = config.windowInfo
        // SPLIT_SCREEN and FLOATING_WINDOW crop to the given window and yield a null crop when
        // windowInfo is null; the other modes crop to the window manager's maximum bounds.
        val sourceCrop = when (config.largeScreenNoteType) {
            ScreenMode.SPLIT_SCREEN -> windowInfo?.run {
                TabletSplitUtil.getCropRect(context, this)
            }

            ScreenMode.FULL_SCREEN -> WindowMetricsHelper.maximumBounds(wm)
            ScreenMode.FLOATING_WINDOW -> windowInfo?.mFrame?.let { Rect(it) }
            ScreenMode.NO_LARGE_SCREEN, ScreenMode.BOTTOM_SCREEN ->
                WindowMetricsHelper.maximumBounds(wm)
        }

        if (windowInfo != null && config.avoidWindowBGBlack && sourceCrop != null) {
            // This mutates the Rect chosen above. For floating windows that Rect is a copy of
            // windowInfo.mFrame.
            sourceCrop.bottom++
            LogUtil.logDebug(TAG, "avoidWindowBGBlack, sourceCrop add 1px to bottom")
        }
        // A null crop is passed on with a width and height of 0.
        val width = sourceCrop?.width() ?: 0
        val height = sourceCrop?.height() ?: 0
        val rotation = wm.defaultDisplay.rotation
        LogUtil.logDebug(
            TAG,
            "screenshot sourceCrop:$sourceCrop width: $width height:$height  rotation: $rotation "
        )
        // Passes the crop, its size, the current display rotation and the chosen surfaces to the
        // native screenshot call.
        return OplusSurfaceControlNativeCompat.screenshot(
            sourceCrop,
            width,
            height,
            -1,
            rotation,
            excludeLayers
        )
    }

    private fun captureScreenshot(
        context: Context,
        config: Config,
        excludeTypes: IntArray = excludedTypes
    ): Bitmap? {
        val result = runCatching {
            val windowManager = getWindowManager()
            val windows = windowManager.getVisibleWindowInfo(Display.DEFAULT_DISPLAY)
            val filterWindows = ExtractUtils.run {
                windows.filterWindows {
                    // Windows with a surface are excluded when their type is in excludeTypes or
                    // they are FlashMemoryAnimation, com.heytap.speechassist, LocalToast or
                    // gleaner service windows; outside the FLOATING_WINDOW and FULL_SCREEN modes,
                    // every window in fullscreen windowing mode is excluded as well.
                    it?.mSurfaceControl != null &&
                            if (arrayOf(
                                    ScreenMode.FLOATING_WINDOW,
                                    ScreenMode.FULL_SCREEN
                                ).contains(config.largeScreenNoteType)
                            ) excludeTypes.contains(it.type) ||
                                    it.windowName == "FlashMemoryAnimation" ||
                                    it.windowName == "com.heytap.speechassist" ||
                                    it.windowName == "LocalToast" ||
                                    it.packageName == "com.oplus.gleanerservice"
                            else {
                                excludeTypes.contains(it.type) ||
                                        it.windowingMode == WindowingModes.WINDOWING_MODE_FULLSCREEN ||
                                        it.windowName == "FlashMemoryAnimation" ||
                                        it.windowName == "com.heytap.speechassist" ||
                                        it.windowName == "LocalToast" ||
                                        it.packageName == "com.oplus.gleanerservice"
                            }
                }
            }
            captureExcluding(context, filterWindows, config)
        }

        val exception = result.exceptionOrNull()
        exception?.run { LogUtil.logErrorDetail(TAG, "screenshot fail, ${message}") }
        return result.getOrNull()
    }

    /**
     * Carries the capture options from the public entry points down to captureExcluding.
     */
    private data class Config(
        val windowInfo: OplusWindowInfo?,
        val avoidWindowBGBlack: Boolean,
        val largeScreenNoteType: ScreenMode
    )
}

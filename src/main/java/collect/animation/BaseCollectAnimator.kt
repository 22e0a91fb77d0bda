/*
 * Plays a collect animation over a screenshot of the target window. play() first updates screen
 * state, runs the subclass preparation and builds a COEView on a background coroutine, loading
 * sound alongside. It then switches to the main thread to create the content view, hand it to
 * start and start rendering. prepareAnimationView links the last animation's end to
 * stopAndDestroy, end and onPlayFinished, and sizes an offscreen render texture to the window crop
 * rect or the screen. It also uploads the screenshot as the background texture and, unless fast
 * collect, a cropped image built from OCR and layout boxes. coeView, contentView, renderTexture,
 * soundPlayer and the fold observer are shared state, released by stopAndDestroy and release.
 */
package collect.animation

import android.content.Context
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import app.prisavan.tracking.ScreenMode
import app.prisavan.tracking.ScreenShotHandler
import app.prisavan.tracking.SoundPlayer
import app.prisavan.tracking.TabletSplitUtil
import app.ocr.OcrDetector
import com.coloros.colordirectservice.imagecrop.ImageCropEngine
import com.coloros.commons.LogUtil
import com.coloros.commons.ScreenShotManager
import com.coloros.commons.ScreenUtil
import com.coloros.commons.utils.OplusActivityManagerUtils
import com.coloros.commons.utils.WindowUtils
import com.oplus.app.OplusWindowInfo
import com.oplus.gleanerservice.prisavan.R
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType
import com.oplus.gleanerservice.prisavan.framework.ui.animation.CollectAnimHelper
import com.oplus.vfxsdk.naive.coe.engine.RenderTexture
import com.oplus.vfxsdk.naive.coe.engine.TexCreateInfo
import com.oplus.vfxsdk.naive.parse.COERenderer
import com.oplus.vfxsdk.naive.parse.COEView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import mellarix.MellaRixClient
import ocr.OcrCompatClient
import windowing.WindowingModes

/**
 * 动画播放基类
 */
abstract class BaseCollectAnimator(
    protected val context: Context,
    protected val triggerType: TriggerType,
    protected val start: (View, Int) -> Unit,
    protected val end: (View) -> Unit,
    protected val isFastCollect: Boolean,
    protected val destWindowInfo: OplusWindowInfo?,
    private val largeScreenNoteType: ScreenMode
) {
    /**
     * Set only in updateScreenState, and only when the device is not a tablet, since the tablet
     * check wins.
     */
    protected var isFoldDevice: Boolean = false
    /**
     * Assigned in createCoeView during prepareAnimationView, so setTexture, the main-thread part
     * of play and stopAndDestroy must run after that.
     */
    private lateinit var coeView: COEView
    protected var rotation = 0
    protected var isHorizontal = false
    /**
     * Computed once at construction and null without a destination window; when present it sets
     * the render texture size and overrides isHorizontal.
     */
    private val windowRect: Rect? =
        destWindowInfo?.run { TabletSplitUtil.getCropRect(context, this) }
    protected var isLargeScreen: Boolean = false

    /**
     * Created only when getSoundDuration() is positive; freed in release().
     */
    private var soundPlayer: SoundPlayer? = null
    private var renderTexture: RenderTexture? = null

    /**
     * Registered only on fold devices inside play and unregistered in release().
     */
    private var foldModeObserver: android.database.ContentObserver? = null
    /**
     * Default-dispatcher scope used for preparation, crop detection and teardown work.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Assigned on the main thread in play; the fold observer and the last-animation end listener
     * both read it.
     */
    private lateinit var contentView: View

    protected companion object

    /**
     * Detaching the COEView from its window triggers full teardown, so removing the view ends the
     * animation.
     */
    private val attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
        }

        override fun onViewDetachedFromWindow(v: View) {
            LogUtil.logDebug("BaseCollectAnimator", "onViewDetachedFromWindow")
            stopAndDestroy()
        }
    }

    /**
     * Runs on the Default dispatcher before the COEView is created; renderAnimationAsync later
     * runs on the main thread after coeView.start().
     */
    protected abstract suspend fun prepareAnimationAsync()
    protected abstract suspend fun renderAnimationAsync(coeRender: COERenderer)
    /**
     * Returns a parameter name and value that setupRenderTexture sets on pass 8 of the renderer.
     */
    protected abstract fun setupRoundedCorner(windowInfo: OplusWindowInfo?): Pair<String, Any>
    protected abstract fun onPlayFinished(context: Context)
    protected abstract fun createContentView(coeView: COEView): View
    protected abstract fun getAnimAssetFile(): String
    /**
     * A value of zero or less skips creating and loading the sound player.
     */
    protected abstract fun getSoundDuration(): Int

    /**
     * Called after the render texture is set up but before the background texture is uploaded.
     */
    abstract fun onCoeViewReady(coeView: COEView)
    /**
     * Name of the animation whose end triggers teardown and the finish callbacks.
     */
    abstract fun getLastAnimName(): String

    /**
     * Called from stopAndDestroy's background coroutine; an override that skips super leaves the
     * sound player and fold observer alive.
     */
    open fun release() {
        soundPlayer?.release()
        foldModeObserver?.let {
            context.contentResolver.unregisterContentObserver(it)
        }
    }

    /**
     * onFinish runs as soon as rendering is started, not when the animation ends; completion is
     * reported through end and onPlayFinished.
     */
    fun play(onFinish: (() -> Unit)?) {
        scope.launch {
            //异步线程准备动画资源
            val loadAnimAsync = async {
                updateScreenState()
                prepareAnimationAsync()
                prepareAnimationView()
            }
            //准备音效资源
            if (getSoundDuration() > 0) {
                async {
                    soundPlayer = SoundPlayer(context)
                    soundPlayer?.loadSound(getSoundDuration())
                }.await()
            }
            //等待动画资源加载完成，开始播放动画
            loadAnimAsync.await()
            // View creation, the start callback and coeView.start() run on the main thread.
            launch(Dispatchers.Main) {
                contentView = createContentView(coeView)
                // On fold devices, any change to the folding-mode setting hides the content view
                // instead of stopping the animation.
                if (ScreenUtil.isFoldDevice(context)) {
                    val foldStateModeUri = Settings.Global.getUriFor("oplus_system_folding_mode")
                    val observer =
                        object : android.database.ContentObserver(Handler(Looper.getMainLooper())) {
                            override fun onChange(selfChange: Boolean) {
                                super.onChange(selfChange)
                                LogUtil.logDebug(
                                    "BaseCollectAnimator",
                                    "foldModeObserver onChange, selfChange:$selfChange"
                                )
                                contentView.visibility = View.INVISIBLE
                            }
                        }
                    context.contentResolver.registerContentObserver(foldStateModeUri, false, observer);
                    foldModeObserver = observer
                }
                // rotation comes from updateScreenState, which ran before this block.
                start(contentView, rotation)
                coeView.start()
                soundPlayer?.requestAudioFocusAndPlay()
                // With no renderer, renderAnimationAsync is skipped but onFinish still runs.
                coeView.renderer?.run {
                    renderAnimationAsync(this)
                }
                onFinish?.invoke()
            }
        }
    }

    /**
     * 准备将获取到数据渲染到COEView上
     */
    private fun prepareAnimationView() {
        LogUtil.logDebug(
            "BaseCollectAnimator", "prepareAnimationView, isFoldDevice:${isFoldDevice}" +
                    " , isHorizontal:$isHorizontal"
        )

        createCoeView()
        val animAssetFile = getAnimAssetFile()
        LogUtil.logDebug("BaseCollectAnimator", "load anim asset file:${animAssetFile}")
        // After loading, the view runs at 60 fps, keeps going while locked, and is stopped so
        // nothing plays until play's main block starts it.
        coeView.load(animAssetFile)
        coeView.fps = 60
        coeView.setAutoStopWhenLock(false)
        coeView.stop()

        val lastAnim = getLastAnimName()
        LogUtil.logDebug("BaseCollectAnimator", "set AnimEndListener for last anim:$lastAnim")
        coeView.renderer?.run {
            // Order on end: tear down, then hand contentView to end, then let the subclass finish.
            setAnimEndListener(lastAnim) {
                LogUtil.logDebug("BaseCollectAnimator", "lastAnim:$lastAnim play end, finish")
                stopAndDestroy()
                end(contentView)
                onPlayFinished(context)
            }
            // Null window sizes fall back to the full screen size.
            setupRenderTexture(this, windowRect?.width(), windowRect?.height())
        }
        onCoeViewReady(coeView)
        setBackgroundBitmap()
    }

    private fun setBackgroundBitmap() {
        val isFloatingWindow = destWindowInfo != null &&
                destWindowInfo.windowingMode == WindowingModes.FLOATING
        LogUtil.logDebug(
            "BaseCollectAnimator",
            "setBackgroundBitmap, isFloatingWindow: $isFloatingWindow"
        )
        // Falls back to a full-screen screenshot when the window capture returns null; if both are
        // null, neither the background nor the crop texture is set.
        val screenshot = ScreenShotHandler.captureForAnim(
            context, true, destWindowInfo, isFloatingWindow,
            largeScreenNoteType
        )
            ?: ScreenShotManager.getInstance().takeScreenshot()

        if (screenshot == null) {
            LogUtil.logErrorDetail("BaseCollectAnimator", "setBackgroundBitmap, screenshot is null.")
            return
        }
        // Each consumer gets its own mutable ARGB_8888 copy because setTexture and setCropBitmap
        // recycle the bitmap they receive.
        if (!isFastCollect) {
            scope.launch {
                setCropBitmap(screenshot.copy(Bitmap.Config.ARGB_8888, true))
            }
        }
        setTexture(9, "u_BackgroundTex", screenshot.copy(Bitmap.Config.ARGB_8888, true))
    }

    /**
     * 获取抠图信息，并使用crop方法实现抠出的图片（作为设置给shader的纹理）
     */
    private suspend fun setCropBitmap(bitmap: Bitmap) {
        LogUtil.logDebug("BaseCollectAnimator", "getCropBitmap: start")
        // OCR and layout detection run concurrently; their quad arrays are concatenated, for
        // example 3 OCR boxes plus 2 layout boxes give 5 quads for the crop.
        val ocrRectsAsync = scope.async { detectOcrRects(bitmap) }
        val docRectsAsync = scope.async { detectLayoutRects(bitmap) }
        val rects = ocrRectsAsync.await() + docRectsAsync.await()
        val adsorbBitmap = ImageCropEngine.getInstance().crop(bitmap, rects)!!
        setTexture(0, "u_AdsorbTex", adsorbBitmap)
        LogUtil.logDebug("BaseCollectAnimator", "getCropBitmap: end")
        // Recycled only after crop and upload, since both read this bitmap.
        bitmap.recycle()
    }

    /**
     * 版面分析
     */
    private fun detectLayoutRects(bitmap: Bitmap): Array<FloatArray> {
        // Each box becomes 8 floats, corners clockwise from top-left: rect (10,20,110,60) gives
        // [10,20,110,20,110,60,10,60]; a null result yields an empty array.
        val rectList = mutableListOf<FloatArray>()
        val layoutClient = MellaRixClient(context)
        val layoutBoxes = layoutClient.getLayoutInfo(bitmap)
        layoutBoxes?.forEach { box ->
            val left = box.rect.left
            val top = box.rect.top
            val right = box.rect.right
            val bottom = box.rect.bottom
            rectList.add(
                floatArrayOf(
                    left, top,   // 左上
                    right, top,  // 右上
                    right, bottom,// 右下
                    left, bottom // 左下
                )
            )
        }
        return rectList.toTypedArray()
    }

    /**
     * ocr识别
     */
    private fun detectOcrRects(bitmap: Bitmap?): Array<FloatArray> {
        // Each item's rect values are converted one by one to floats in their given order; a null
        // at any level of the result yields an empty array.
        val ocrDetector = OcrDetector(context, "ocr_detection")
        ocrDetector.setOcrType(1)
        val clent = OcrCompatClient(context, ocrDetector)
        val ocrResult = clent.recognize(bitmap, null);
        val rectList = mutableListOf<FloatArray>()
        ocrResult?.ocrResult?.items?.let { items ->
            for (item in items) {
                rectList.add(item.rect.map { it.toFloat() }.toFloatArray())
            }
        }
        return rectList.toTypedArray()
    }

    /**
     * Pass 8 gets the resolution and renders into the new texture, which is also passed to pass 9
     * as edgeLightFBO; the texture is kept in renderTexture so teardown can release it.
     */
    private fun setupRenderTexture(renderer: COERenderer, windowWidth: Int?, windowHeight: Int?) {
        val width = windowWidth ?: ScreenUtil.getScreenWidth(context)
        val height = windowHeight ?: ScreenUtil.getScreenHeight(context)
        renderer.setParameter(8, "u_PassResolution", arrayOf(width.toFloat(), height.toFloat()))
        val texture = RenderTexture(renderer.engine, width, height)
        renderer.getPass(8)?.setRenderTexture(texture)
        renderer.getPass(9)?.setParameter("edgeLightFBO", arrayOf(texture))
        renderTexture = texture
        val roundedCorner = setupRoundedCorner(destWindowInfo)
        LogUtil.logDebug(
            "BaseCollectAnimator",
            "setRoundedCorner, paraName:${roundedCorner.first}, args:${roundedCorner.second}"
        )
        renderer.setParameter(8, roundedCorner.first, arrayOf(roundedCorner.second))
    }

    /**
     * The texture is created flipped on Y with clamp wrapping and linear filtering; if setting the
     * parameter throws, the error is logged and the texture released. The source bitmap is
     * recycled in every case.
     */
    private fun setTexture(index: Int, param: String, texture: Bitmap) {
        LogUtil.logDebug("BaseCollectAnimator", "setTexture, index:$index, param:$param")
        val texCreateInfo = TexCreateInfo(texture)
        texCreateInfo.isFlipY = true
        texCreateInfo.wrapMode = TexCreateInfo.WrapMode.CLAMP
        texCreateInfo.filterMode = TexCreateInfo.FilterMode.LINEAR
        val tex = coeView.createTexture(texCreateInfo)

        var hasException: Throwable? = null
        runCatching {
            coeView.renderer?.setParameter(index, param, arrayOf(tex))
        }.onFailure {
            hasException = it
        }
        hasException?.run {
            LogUtil.logErrorDetail("BaseCollectAnimator", "setTexture($param) failed:$message")
            tex?.release()
        }

        texture.recycle()
    }

    /**
     * Removes the attach listener before stopping so a later detach does not run teardown again;
     * stop happens on the calling thread, while destroy and the releases run on the Default scope.
     */
    fun stopAndDestroy() {
        LogUtil.logDebug("BaseCollectAnimator", "stopAndDestroy")
        CollectAnimHelper.playing.set(false)
        coeView.removeOnAttachStateChangeListener(attachListener)
        coeView.stop()
        scope.launch {
            coeView.onDestroy()
            renderTexture?.release();
            renderTexture = null;
            release()
        }
    }

    private fun createCoeView() {
        coeView = COEView(context, getWindowType());
        coeView.addOnAttachStateChangeListener(attachListener)
    }

    /**
     * Returns 2 when the top activity belongs to the launcher package and 0 otherwise, including
     * when no component is found.
     */
    private fun getWindowType(): Int {
        val topActivityComponentName = OplusActivityManagerUtils.getTopActivityComponentName()
        // 桌面在前台时使用窗口类型 2，否则为 0
        return if (topActivityComponentName?.packageName == "com.android.launcher") {
            2
        } else {
            0
        }
    }

    /**
     * With a window crop rect, orientation follows its shape instead of the device: a 1200x800
     * rect makes isHorizontal true.
     */
    private fun updateScreenState() {
        if (ScreenUtil.isTabletDevice(context)) {
            isLargeScreen = true
        } else if (ScreenUtil.isFoldDevice(context)) {
            isFoldDevice = true
        }
        rotation = WindowUtils.getRotation(context)
        isHorizontal =  WindowUtils.isHorizontal(context)

        //分屏场景下，直接使用新的裁切算法获取当前是否为横屏状态
        windowRect?.apply {
            isHorizontal = this.width() > this.height()
        }
    }

}

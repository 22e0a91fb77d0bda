package voice.anim

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.coloros.commons.LogUtil
import com.coloros.commons.runInBackground
import com.oplus.vfxsdk.naive.parse.COEView

/**
 * The voice note's animation on the effects view: entry, the recording wave, the key press and the
 * exit play as scenes of the effect file, and the recorded volume is drawn frame by frame onto the
 * wave surface by AccumulativeWaveDrawer. The effect file loads in the background; work asked for
 * before it is ready waits for onEngineReady. Everything else runs on the main thread.
 */
internal class VoiceCoeAnimImpl(
    context: Context,
    surfaceProvider: WaveSurface,
    isScreenOff: Boolean,
    screenRotate: Int,
) : AnimController, WaveSurface.Callback {

    enum class AnimState { Loading, Ready, EnterStarted, EnterComplete, GrowStarted, GrowEnd, Exiting, Released }

    @Volatile
    var state = AnimState.Loading
    @JvmField
    var animListener: AnimController.AnimListener? = null

    private val handler = Handler(Looper.getMainLooper())
    private val coeView = COEView(context, 0)
    private val waitingForEngine = ArrayList<Runnable>()
    private val density = context.resources.displayMetrics.density
    private val waveDrawer: WaveDrawer = AccumulativeWaveDrawer(
        context, density, (WAVE_DEFAULT_DP * density).toInt(), (WAVE_MAX_DP * density).toInt(), false
    )
    private var surface: Surface? = null
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    private val frame = object : Runnable {
        override fun run() {
            drawFrame()
            handler.postDelayed(this, FRAME_MILLIS)
        }
    }

    init {
        // Started from a screen that is off, the animation plays over the lock screen.
        coeView.setAutoStopWhenLock(!isScreenOff)
        waveDrawer.setRotation(screenRotate)
        surfaceProvider.setCallback(this)
        runInBackground {
            runCatching { coeView.load(EFFECT_FILE) }
                .onFailure { LogUtil.logErrorThrowable(TAG, "load $EFFECT_FILE failed", it) }
            handler.post { engineLoadedTask(this) }
        }
    }

    fun onEngineReady() {
        if (state != AnimState.Loading) return
        LogUtil.logDebug(TAG, "onEngineReady")
        state = AnimState.Ready
        coeView.start()
        waitingForEngine.forEach { it.run() }
        waitingForEngine.clear()
    }

    override fun setAnimListener(animListener: AnimController.AnimListener?) {
        this.animListener = animListener
    }

    override fun doWhenReadyForAnim(runnable: Runnable, delay: Long) {
        val post = Runnable { handler.postDelayed({ if (state != AnimState.Released) runnable.run() }, delay) }
        if (state == AnimState.Loading) waitingForEngine.add(post) else post.run()
    }

    override fun startEnterAnim() {
        doWhenReadyForAnim({
            state = AnimState.EnterStarted
            animListener?.onEnterStart()
            play(SCENE_ENTER) { enterCompleteTask(this) }
        })
    }

    override fun playRecordAnim() {
        state = AnimState.GrowStarted
        waveDrawer.start()
        handler.post(frame)
        play(SCENE_RECORD) { growEndTask(this) }
    }

    override fun startKeyAnim() {
        play(SCENE_KEY) {}
    }

    override fun exitWithAnim(onAnimEnd: () -> Unit) {
        state = AnimState.Exiting
        handler.removeCallbacks(frame)
        play(SCENE_EXIT) { exitAnimTask(onAnimEnd) }
    }

    override fun release() {
        state = AnimState.Released
        handler.removeCallbacks(frame)
        waitingForEngine.clear()
        waveDrawer.destroy()
        coeView.onDestroy()
        surface = null
    }

    override fun onRotationChanged(rotation: Int) {
        waveDrawer.setRotation(rotation)
    }

    override fun feedAudio(audioData: ShortArray, volume: Float) {
        waveDrawer.feedVolume(audioData, volume)
    }

    override fun startCountDown(timeSeconds: Int) {
        waveDrawer.setCountDown(timeSeconds)
    }

    override fun onSurfaceAvailable(surface: Surface, width: Int, height: Int) {
        this.surface = surface
        onSurfaceSizeChanged(surface, width, height)
    }

    override fun onSurfaceDestroyed(surface: Surface) {
        this.surface = null
    }

    override fun onSurfaceSizeChanged(surface: Surface, width: Int, height: Int) {
        surfaceWidth = width
        surfaceHeight = height
    }

    /** A scene that the effect has not loaded ends at once. */
    private fun play(scene: String, onEnd: () -> Unit) {
        val renderer = coeView.renderer
        if (renderer?.animators?.containsKey(scene) != true) {
            LogUtil.logWarn(TAG, "no scene $scene")
            handler.post { onEnd() }
            return
        }
        renderer.setAnimEndListener(scene, onEnd)
        renderer.playAnim(scene)
    }

    /** The wave sits in the middle of the surface, a strip of WAVE_HEIGHT_DP. */
    private fun drawFrame() {
        val target = surface?.takeIf { it.isValid } ?: return
        val canvas = runCatching { target.lockCanvas(null) }.getOrNull() ?: return
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvas.translate((surfaceWidth - WAVE_MAX_DP * density) / 2, (surfaceHeight - WAVE_HEIGHT_DP * density) / 2)
        waveDrawer.draw(canvas)
        target.unlockCanvasAndPost(canvas)
    }

    companion object {
        private const val TAG = "VoiceCoeAnimImpl"
        private const val EFFECT_FILE = "OneFlash.coz"
        private const val SCENE_ENTER = "Scene01_V"
        private const val SCENE_RECORD = "Scene02-1_Wave_V"
        private const val SCENE_KEY = "Scene02-2_Wave_V"
        private const val SCENE_EXIT = "Scene03_V"
        private const val FRAME_MILLIS = 16L
        private const val WAVE_DEFAULT_DP = 40f
        private const val WAVE_MAX_DP = 120f
        private const val WAVE_HEIGHT_DP = 44f
    }
}

/*
 * Draws a scrolling bar waveform of the recording volume, plus an optional countdown label at its
 * right edge. The visible width grows linearly from defaultWidth to maxWidth over
 * MAX_RECORDING_TIME. feedVolume queues volumes from any thread under a lock. After start, each
 * draw call drains that queue and appends at most one averaged value to volumeHistory, until one
 * value exists per elapsed recordInterval. Bars go into an offscreen layer, are shifted by
 * scrollFraction and are masked by a gradient rectangle so their edges fade. textPaint is shared
 * by the bars, the mask and the label, so the steps that change its shader, xfermode, mask filter
 * or alpha reset them afterwards.
 */
package voice.anim

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import com.coloros.commons.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToLong

/**
 * 音频波形绘制。
 *
 *
 * 该绘制组件根据不断接收到的音量值，绘制从0秒开始积累的音频波形。
 *
 * */
class AccumulativeWaveDrawer(
    private val context: Context,
    private val density: Float,
    private val defaultWidth: Int,
    private val maxWidth: Int,
    private val magicKeyOnRight: Boolean
) : WaveDrawer {

    /**
     * Sizes are whole pixels rounded up from density-scaled values; e.g. at density 3, strokeWidth
     * 4 and barGap 6 give the 10 px bar pitch used throughout.
     */
    private val strokeWidth = 1.2f.toPx()
    private val barGap = 1.8f.toPx()
    private val minBarHeight = 1.0f.toPx()
    private val maxBarHeight = 20.0f.toPx()
    private val textPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = this@AccumulativeWaveDrawer.strokeWidth.toFloat()
            textSize = 12f.toTextSize().toFloat()
            typeface = Typeface.create(Typeface.DEFAULT, 600, false)
            typeface = Typeface.DEFAULT_BOLD
        }
    }
    /**
     * DST_IN keeps the layer's pixels only where the mask has alpha, scaled by it, which turns the
     * gradient into an edge fade.
     */
    private val xferMode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    /**
     * Zero until start; every time-based branch treats 0 as not started.
     */
    private var startTime: Long = 0L
    private var countDownText = ""
    private var rotation = 0

    /**
     * 当前记录间隔中已经过去的比例
     * */
    private var scrollFraction = 0f
    /**
     * Set on the first frame that has countdown text and never cleared, so the label fade-in and
     * the reserved text space start once.
     */
    private var textStartTime = 0L
    private val textAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 300L
        addUpdateListener(::onTextAlphaUpdate)

    }
    private val scope = CoroutineScope(Dispatchers.Main)
    private var textAlpha = 0f
    /**
     * Written by feedVolume and drained by draw, always under its own lock.
     */
    private val pendingVolumes = ArrayList<Float>()
    /**
     * Oldest value first; only init and draw change it, and it only grows.
     */
    private val volumeHistory = ArrayList<Float>()
    /**
     * Length of each edge fade, two bar pitches, e.g. 20 px at density 3.
     */
    private val fadeWidth = (strokeWidth + barGap) * 2
    private val textMargin = 3.0f.toPx()
    /**
     * Extra bars the width gains over the whole recording; e.g. defaultWidth 95, maxWidth 245 and
     * pitch 10 give 15, so recordInterval is round(15050 / 15) = 1003 ms per new value, matching
     * the width growth.
     */
    private val growLineCount = (maxWidth - defaultWidth) * 1f / (strokeWidth + barGap)
    private val recordInterval = (MAX_RECORDING_TIME / growLineCount).roundToLong()
    /**
     * Bars needed to cover defaultWidth plus a partial slot; e.g. width 95 with pitch 10 gives
     * floor 9, and remainder 5 exceeds stroke 4, so 11; width 92 leaves remainder 2 and gives 10.
     */
    private val lineCount = floor(defaultWidth * 1f / (barGap + strokeWidth)).toInt().let {
        if (defaultWidth % (barGap + strokeWidth) > strokeWidth) it + 2
        else it + 1
    }

    init {
        // Prefills zeros so the default width shows flat bars and valueCount in draw starts level
        // with the history size.
        repeat(lineCount) { volumeHistory.add(0f) }
        LogUtil.logDebug(TAG, "init defaultLineCount:$lineCount, growLineCount:$growLineCount, recordInterval:$recordInterval")
    }

    override fun setCountDown(timeSeconds: Int) {
        LogUtil.logDebug(TAG, "countDown:$timeSeconds")
        // Values below 1 clear the text, which hides the label.
        countDownText = if (timeSeconds < 1) "" else "$timeSeconds”"
    }

    override fun setRotation(rotation: Int) {
        this.rotation = rotation
    }

    /**
     * May run on any thread; only the volume is kept.
     */
    override fun feedVolume(audioData: ShortArray, volume: Float) {
        synchronized(pendingVolumes) {
            pendingVolumes.add(volume)
        }
    }

    override fun destroy() {
        LogUtil.logDebug(TAG, "destroy")
        textAnimator.cancel()
        scope.cancel()
    }

    /**
     * Advances state from the clock, then draws one frame with the bars clipped to the current
     * visible width.
     */
    override fun draw(canvas: Canvas?) {
        canvas ?: return
        val visibleWidth = getVisibleWidth()
        if (startTime > 0) {
            val now = SystemClock.elapsedRealtime()
            val drawTime = now - startTime
            // 计算已经有了几个值
            val valueCount = drawTime / recordInterval + lineCount
            // 去的音量值不够的话就加一个
            if (volumeHistory.size < valueCount) {
                // At most one value is appended per frame, so a lagging history catches up over
                // later frames; e.g. drawTime 2500 ms, interval 1003 and lineCount 11 expect 13
                // values.
                synchronized(pendingVolumes) {
                    if (pendingVolumes.size > 0) {
                        // Averages everything fed since the last append; with no input the slot is
                        // zero so the wave still advances.
                        val avgVolume = pendingVolumes.sum() / pendingVolumes.size
                        pendingVolumes.clear()
                        volumeHistory.add(avgVolume)
                    } else {
                        volumeHistory.add(0f)
                    }
                }
            }
            // Progress through the current interval, e.g. 2500 % 1003 = 494 gives about 0.49; it
            // drives the scroll offset and the bar easing.
            scrollFraction = (drawTime % recordInterval) * 1f / recordInterval
        }
        if (countDownText.isNotEmpty() && textStartTime == 0L) {
            textStartTime = SystemClock.elapsedRealtime()
            startTextBlur()
        }
        // 裁剪与渐隐
        canvas.save()
        val height = 44f.toPx().toFloat()
        canvas.clipRect(0f, 0f, visibleWidth, height)
        drawWithFade(canvas, visibleWidth, height)
        canvas.restore()
        // Drawn after restore, so the label escapes both the clip and the fade mask.
        if (countDownText.isNotEmpty()) {
            if (textStartTime == 0L) textStartTime = SystemClock.elapsedRealtime()
            drawCountDownText(canvas, visibleWidth)
        }
    }

    /**
     * Calling again restarts timing but keeps the existing history.
     */
    override fun start() {
        startTime = SystemClock.elapsedRealtime()
    }

    /**
     * Linear growth capped at maxWidth; e.g. at 7525 ms with widths 95 and 245 it gives 170.
     * Before start it stays at defaultWidth.
     */
    private fun getVisibleWidth(): Float = when {
        startTime > 0f -> {
            val now = SystemClock.elapsedRealtime()
            val drawTime = now - startTime
            if (drawTime > MAX_RECORDING_TIME) {
                maxWidth.toFloat()
            } else {
                val interval = (drawTime.toFloat() / MAX_RECORDING_TIME)
                val n = defaultWidth + (maxWidth - defaultWidth) * interval
                n
            }
        }
        else -> {
            defaultWidth.toFloat()
        }
    }

    /**
     * Offsets are fractions of visibleWidth, e.g. a 20 px fade on 245 px is about 0.082. Once the
     * maximum time has passed, a second fade is added that ends where the text area begins.
     */
    private fun createFadeGradient(visibleWidth: Float, gradientInvisibleWidth: Float): LinearGradient {
        val fadeOffset = fadeWidth / visibleWidth
        var colors = intArrayOf(Color.TRANSPARENT, Color.WHITE)
        var offsets = floatArrayOf(0f, fadeOffset)
        if (startTime != 0L) {
            val now = SystemClock.elapsedRealtime()
            if (now - startTime > MAX_RECORDING_TIME) {
                colors = intArrayOf(Color.TRANSPARENT, Color.WHITE, Color.WHITE, Color.TRANSPARENT)
                val fadeStart = visibleWidth - gradientInvisibleWidth - fadeWidth
                val fadeEnd = visibleWidth - gradientInvisibleWidth
                offsets = floatArrayOf(0f, fadeOffset, fadeStart / visibleWidth, fadeEnd / visibleWidth)
            }
        }
        return LinearGradient(0f, 0f, visibleWidth, 0f, colors, offsets, Shader.TileMode.CLAMP)
    }

    private fun Float.toPx() = (density * this).ceil()

    private fun Float.toTextSize() = (this * context.resources.displayMetrics.scaledDensity / density).toPx()

    private fun Float.ceil() = ceil(this).toInt()

    /**
     * Ease-out curve from 0 at percent 0 to 1 at percent 1 that can overshoot; with k 2, percent
     * 0.5 gives 1.125 times the value.
     */
    private fun Float.easeOut(percent: Float, k: Float = 1.0f) = this * ((percent - 1) * (percent - 1) * ((k + 1) * (percent - 1) + k) + 1)

    private fun Float.easeOutStrong(percent: Float) = easeOut(percent, 2.0f)

    private fun Float.easeOutSoft(percent: Float) = easeOut(percent, 1.0f)

    /**
     * Blur radius shrinks as textAlpha rises, e.g. 12.5 at half alpha, and is set only while alpha
     * is below 1; both are restored afterwards because textPaint also draws the bars.
     */
    private fun drawCountDownText(canvas: Canvas, visibleWidth: Float) {
        if (textAlpha < 1) {
            textPaint.maskFilter = BlurMaskFilter((1 - textAlpha) * 25f, BlurMaskFilter.Blur.NORMAL)
        }
        textPaint.alpha = (textAlpha * 255).toInt()
        val halfHeight = 44f.toPx() / 2f
        // Baseline that centres the glyphs vertically in the band.
        val textTop = halfHeight - (textPaint.descent() + textPaint.ascent()) / 2
        canvas.save()
        canvas.translate(textMargin.toFloat(), 0f)
        val unitWidth = textPaint.measureText("”")
        val textWidth = textPaint.measureText(countDownText)
        // Rotates around the middle of the digits, excluding the trailing unit mark, and adds 180
        // degrees when magicKeyOnRight.
        canvas.rotate((rotation + if (magicKeyOnRight) 180 else 0).toFloat(), visibleWidth - (textWidth - unitWidth) / 2 - unitWidth, canvas.height / 2f)
        canvas.drawText(countDownText, visibleWidth - textWidth, textTop, textPaint)
        textPaint.maskFilter = null
        textPaint.alpha = 255
        canvas.restore()
    }

    private fun drawWithFade(canvas: Canvas, visibleWidth: Float, height: Float) {
        // 计算隐藏宽度，避免渐隐效果遮挡到文字
        var gradientInvisibleWidth = 0f
        if (textStartTime > 0) {
            // Reserves room at the right so the fade does not cover the label, growing linearly
            // over the first 250 ms; e.g. 33 px becomes 16.5 px at 125 ms.
            gradientInvisibleWidth = 4f.toPx() + getCountDownWidth() - textMargin
            val animTime = SystemClock.elapsedRealtime() - textStartTime
            if (animTime <= 250) {
                gradientInvisibleWidth = gradientInvisibleWidth * animTime / 250L
            }
        }

        // Offscreen layer, so the DST_IN rectangle masks only the bars and not what is already on
        // the canvas.
        val saveCount = canvas.saveLayer(0f, 0f, visibleWidth, height, null)
        canvas.save()
        // Shifts the bars left by a full pitch at the start of an interval and back to zero at its
        // end, so each new value slides in instead of jumping.
        canvas.translate((scrollFraction - 1) * (strokeWidth + barGap), 0f)
        drawBars(canvas, visibleWidth - gradientInvisibleWidth)
        canvas.restore()
        textPaint.shader = createFadeGradient(visibleWidth, gradientInvisibleWidth)
        textPaint.xfermode = xferMode
        canvas.drawRect(0f, 0f, visibleWidth, height, textPaint)
        textPaint.xfermode = null
        textPaint.shader = null
        canvas.restoreToCount(saveCount)
    }

    /**
     * Updated each animation frame; draw picks the new alpha up on its next call.
     */
    private fun onTextAlphaUpdate(animator: ValueAnimator) {
        textAlpha = animator.animatedValue as Float
    }

    /**
     * The newest value is i 0 at x 0, with older values to the right; lineCount here is local,
     * derived from the width passed in. i 0 and i lineCount are zeroed, bars 1 and 2 grow with
     * scrollFraction while the last two shrink, and each pair meets at 0.5, so a value's height
     * stays continuous as it moves to the next index.
     */
    private fun drawBars(canvas: Canvas, widthNow: Float) {
        val height: Int = canvas.height
        val lineCount = ceil(widthNow / (strokeWidth + barGap)).toInt()
        for (i in 0 until lineCount + 1) {
            val reverseIndex = volumeHistory.size - 1 - i
            // Skips slots past the oldest stored value.
            if (reverseIndex < 0 || reverseIndex >= volumeHistory.size) continue
            var volume = volumeHistory[reverseIndex]
            if (i == 0) { // 最后一位必定为不完全的值
                volume = 0f
            } else if (i == 1) {
                volume = volume.easeOutStrong(scrollFraction / 2)
            } else if (i == 2) {
                volume = volume.easeOutStrong(scrollFraction / 2 + 0.5f)
            } else if (i == lineCount - 2) {
                volume = volume.easeOutSoft((1 - scrollFraction) / 2 + 0.5f)
            } else if (i == lineCount - 1) {
                volume = volume.easeOutSoft((1 - scrollFraction) / 2)
            } else if (i == lineCount) {
                volume = 0f
            }
            var barHeight = volume * maxBarHeight
            // Clamps the height, e.g. at density 3 volume 0.5 gives 30 px, while 0.01 gives 0.6
            // and is raised to 3.
            if (barHeight > maxBarHeight) barHeight = maxBarHeight.toFloat()
            else if (barHeight < minBarHeight) barHeight = minBarHeight.toFloat()
            val x = i * (strokeWidth + barGap).toFloat()
            val halfHeight = barHeight / 2
            val y = height / 2f
            canvas.drawLine(x, y - halfHeight, x, y + halfHeight, textPaint)
        }
    }

    /**
     * At 90 or 270 degrees the label's horizontal extent is taken as the font line spacing instead
     * of the text width.
     */
    private fun getCountDownWidth(): Float = if (rotation == 90 || rotation == 270) {
        textPaint.getFontMetricsInt(null).toFloat()
    } else {
        textPaint.measureText(countDownText)
    }

    private fun startTextBlur() {
        // Keeps a second call from restarting a running fade.
        if (textAnimator.isRunning) return
        LogUtil.logDebug(TAG, "startTextBlurAnim")
        textAlpha = 0f
        textAnimator.start()
    }

    companion object {
        private const val TAG = "AccumulativeAudioWaveDrawer"
        private const val MAX_RECORDING_TIME = 15050L
    }
}

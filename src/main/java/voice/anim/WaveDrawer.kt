package voice.anim

import android.graphics.Canvas

/**
 * 音频波形绘制接口。
 *
 * */
interface WaveDrawer {
    /**
     * 设置UI角度。
     *
     * */
    fun setRotation(rotation: Int)

    /**
     * 喂入一组音量值。
     *
     * */
    fun feedVolume(audioData: ShortArray, volume: Float)

    /**
     * 该方法被调用时，应该回收不再需要的资源。
     *
     * */
    fun destroy()

    /**
     * 驱动绘制组件绘制一帧，该方法调用时调用者已经准备好一帧的画布。
     *
     * */
    fun draw(canvas: Canvas?)

    /**
     * 开始绘制。
     *
     * */
    fun start()

    /**
     * 设置录音时间。
     *
     * */
    fun setCountDown(timeSeconds: Int)
}

package com.oplus.vfxsdk.common.api

import com.oplus.vfxsdk.common.AnimEndListener
import com.oplus.vfxsdk.common.Animator

/**
 * 所有调用出参都应该是主线程的
 * 所有入参都应该判断null
 * 所有animkey都应该判断animator是否存在
 */
interface IPlayAnimator {

    /**
     * Only these keys are valid for the other methods. Any other key must be checked for a missing
     * animator.
     */
    fun getAnimKeys(): List<String>

    fun stopAllAnim()

    /**
     * 播放动画
     * @param key 动画标识
     */
    fun playAnim(key: String)

    /**
     * 暂停
     * @param key 动画标识
     */
    fun pauseAnim(key: String)

    /**
     * 停止动画，并且释放动画资源
     * @param key 动画标识
     */
    fun stopAnim(key: String)
    /**
     * 重启
     * @param key 动画标识
     */
    fun restartAnim(key: String)

    /**
     * 动画到尾
     * @param key 动画标识
     */
    fun seekAnimToEnd(key: String)

    /**
     * 动画进入下一个
     * @param key 动画标识
     */
    fun seekAnimNext(key: String)

    /**
     * 播放动画进行到指定时间
     * @param key 动画标识
     * @param time 时间进度
     */
    fun seekAnimTo(key: String, time: Double)

    /**
     * 设置动画播放模式
     * @param key 动画标识
     * @param mode 动画播放模式
     */
    fun setAnimMode(key: String, mode: Animator.AnimMode)

    /**
     * Removal takes the listener instance, so pass the same instance that was added.
     */
    fun addAnimEndListener(key: String, animEndListener: AnimEndListener)

    fun removeAnimEndListener(key: String, animEndListener: AnimEndListener)

    /**
     * 获取动画播放状态
     * @param key 动画标识
     * @return 动画播放状态
     */
    fun isAnimPlay(key: String): Boolean

    /**
     * 获取动画暂停状态
     * @param key 动画标识
     * @return 动画暂停状态
     */
    fun isAnimPause(key: String): Boolean

    /**
     * As with every output of this interface, callbacks are expected on the main thread.
     */
    fun setAnimUpdateListener(key: String, cb: (progress: Float) -> Unit)

    fun setAnimEndListener(key: String, cb: () -> Unit)

    fun playAnimTo(key: String, time: Float)
}

/*
 * Defines the animation controller: an enter animation that reports start and end to a listener,
 * record, key and exit animations, audio feeding, rotation updates, countdown and release.
 */
package voice.anim

internal interface AnimController {
    fun setAnimListener(animListener: AnimListener?)

    interface AnimListener {
        fun onEnterStart()
        fun onEnterEnd()
    }

    fun startEnterAnim()

    fun playRecordAnim()

    fun doWhenReadyForAnim(runnable: Runnable, delay: Long = 0L)

    fun startKeyAnim()

    fun exitWithAnim(onAnimEnd: (() -> Unit))

    fun release()

    fun onRotationChanged(rotation: Int)

    fun feedAudio(audioData: ShortArray, volume: Float)

    fun startCountDown(timeSeconds: Int)
}

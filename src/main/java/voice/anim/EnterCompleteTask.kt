package voice.anim

/**
 * Marks the enter animation as complete and notifies the listener.
 */
internal fun enterCompleteTask(anim: VoiceCoeAnimImpl) {
    with(anim) {
        // State is set before notifying, so the listener already sees EnterComplete. With no
        // listener, nothing is notified.
        state = VoiceCoeAnimImpl.AnimState.EnterComplete
        animListener?.onEnterEnd()
    }
}

package voice.anim

/**
 * Moves the animation state from GrowStarted to GrowEnd.
 */
internal fun growEndTask(anim: VoiceCoeAnimImpl) {
    with(anim) {
        // Any state other than GrowStarted is left unchanged, so the call does nothing then.
        if (state == VoiceCoeAnimImpl.AnimState.GrowStarted) {
            state = VoiceCoeAnimImpl.AnimState.GrowEnd
        }
    }
}

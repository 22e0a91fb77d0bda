package voice.anim

/**
 * Runs the animation's handling once the engine has loaded.
 */
internal fun engineLoadedTask(anim: VoiceCoeAnimImpl) {
    // Only forwards to the animation. The handling lives in onEngineReady.
    anim.onEngineReady()
}

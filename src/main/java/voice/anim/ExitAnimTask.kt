package voice.anim

/**
 * Invokes the end callback of the exit animation.
 */
internal fun exitAnimTask(onAnimEnd: () -> Unit) {
    // Calls the callback directly on whatever thread runs this task.
    onAnimEnd()
}

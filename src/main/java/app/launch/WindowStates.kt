package app.launch

import app.zentelio.TaskUtils

/**
 * Where an app's window stands: not started, on screen in front, running without a visible
 * window, or visible but off screen (in the feel-less window).
 */
object WindowStates {
    enum class State {
        NOT_STARTED,
        FOREGROUND,
        BACKGROUND_INVISIBLE,
        BACKGROUND_VISIBLE,
    }

    /**
     * With [topVisible], an app on screen counts as in front only when its task is the top one;
     * otherwise any window of it on screen does.
     */
    fun resolve(targetPkg: String, userId: Int?, topVisible: Boolean): State {
        val state = when {
            !TaskUtils.isAppRunning(targetPkg, userId) -> State.NOT_STARTED
            else -> {
                val bounds = TaskUtil.getAppBounds(targetPkg, userId)
                when {
                    bounds == null -> State.BACKGROUND_INVISIBLE
                    !TaskUtil.isBoundInScreen(bounds) -> State.BACKGROUND_VISIBLE
                    !topVisible || TaskUtil.getRunningTasks().firstOrNull()?.baseActivity?.packageName == targetPkg -> State.FOREGROUND
                    else -> State.BACKGROUND_VISIBLE
                }
            }
        }
        ObserveLog.debug("WindowStates", "resolve: $targetPkg($userId) is $state")
        return state
    }
}

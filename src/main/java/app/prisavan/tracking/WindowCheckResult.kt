package app.prisavan.tracking

/**
 * How TabletSplitUtil.findTargetWindow chose the window of a split screen that a three-finger
 * swipe touched.
 */
enum class WindowCheckResult {
    /** No window (or none that may be read). */
    UN_CHECK_WINDOW,
    /** The touched windows are one task: its first window. */
    CHECK_WINDOW_ONE_TASKID_RETURN_FIRST,
    /** One task shows several windows side by side: the one whose frame lies right. */
    CHECK_WINDOW_ONE_TASKID_RETURN_RIGHT_LAYOUT_PARAMS,
    /** Two activities of one task embedded side by side: the touched one. */
    CHECK_WINDOW_IS_ACTIVITY_EMBEDDED,
    /** The touched windows are several tasks, the launcher among them. */
    CHECK_WINDOW_MULTIPLE_TASKID_CONTAIN_LAUNCHER,
}

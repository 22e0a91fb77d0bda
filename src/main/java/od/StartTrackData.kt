package od

/**
 * Mirrors trackStartObserve's target parameters. A null label, app id or url is recorded as an
 * empty string.
 */
data class StartTrackData(
    val targetPackageName: String,
    val targetClassName: String,
    val targetLabel: String?,
    val targetAppId: String?,
    val targetUrl: String?
)

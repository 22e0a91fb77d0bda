/*
 * Groups a target's package, class, optional label, app id and url.
 */
package od

data class StartTrackData(
    val packageName: String,
    val className: String,
    val label: String?,
    val appId: String?,
    val url: String?
)

/*
 * Holds the icon, title and description text shown for one guide page.
 */
package app.guide2

data class GuidePageInfo(
    val icon: Icon,
    val title: String,
    val describe: String
)

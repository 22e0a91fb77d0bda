/*
 * Pairs an icon resource id with a flag saying whether it is an animation resource.
 */
package app.guide2

data class Icon(
    val iconRes: Int,
    val isAnimationRes: Boolean
)

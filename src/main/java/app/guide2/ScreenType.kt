package app.guide2

/**
 * The kind of screen the guide pages are made for: an unfolded foldable, or a straight (phone)
 * screen.
 */
enum class ScreenType {
    FOLD,
    STRAIGHT
}

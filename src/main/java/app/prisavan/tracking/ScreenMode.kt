package app.prisavan.tracking

/**
 * Where a collection reads from on a large screen: the whole screen of a phone, the whole screen of
 * a split tablet, a floating (zoom) window, one window of a split screen, or a tablet without split.
 */
enum class ScreenMode(val value: Int) {
    NO_LARGE_SCREEN(0),
    FULL_SCREEN(1),
    FLOATING_WINDOW(2),
    SPLIT_SCREEN(3),
    BOTTOM_SCREEN(4),
}

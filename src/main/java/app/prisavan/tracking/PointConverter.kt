package app.prisavan.tracking

import android.graphics.Rect

/**
 * The touch bounds of a three-finger swipe travel as a string ("left top right bottom").
 */
object PointConverter {

    fun toString(rect: Rect): String = rect.flattenToString()

    /** An empty or malformed string gives an empty rect. */
    fun toRect(rectString: String): Rect = Rect.unflattenFromString(rectString) ?: Rect()
}

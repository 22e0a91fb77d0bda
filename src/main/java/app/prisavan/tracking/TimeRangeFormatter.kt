/*
 * Formats a millisecond start and end as "MM/dd HH:mm-HH:mm", adding the month and day to the end
 * only when TimeUtils.isSameDay returns false; the default locale and time zone apply.
 */
package app.prisavan.tracking

import java.text.SimpleDateFormat
import java.util.Locale

object TimeRangeFormatter {
    fun formatTimeRange(start: Long, end: Long): String {
        val startFormatted = SimpleDateFormat("MM/dd HH:mm", Locale.getDefault()).format(start)
        val endFormatted = if (TimeUtils.isSameDay(start, end)) {
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(end)
        } else {
            SimpleDateFormat("MM/dd HH:mm", Locale.getDefault()).format(end)
        }
        return "$startFormatted-$endFormatted"
    }
}

/*
 * Converts TimeX strings, a date part and a time part joined by T, into epoch milliseconds, and
 * compares or describes times. splitTimex cuts the string in two. formatTimeX fills missing or
 * X-placeholder fields from today or from a fallback TimeX, maps week forms through
 * getRoughWeekTime and period keywords through expandPeriodKeyword, then parses in the default
 * time zone. isNotAfter and isNotInPast compare formatTimeX results at minute precision, and a
 * failed parse there means the current time.
 */
package app.prisavan.tracking

import com.coloros.commons.LogUtil
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.regex.Pattern

object TimeUtils {
    @JvmField
    val WEEK_PATTERN: Pattern = Pattern.compile("^\\d+-(w|W)\\d+")
    @JvmField
    val TIME_PATTERN = Pattern.compile("^\\d+:\\d+")
    @JvmField
    val DATE_PATTERN = Pattern.compile("yyyy-MM-dd")

    @JvmStatic
    fun formatTimeX(timex: String?, specificTimeX: String? = null): Long {

        // Also the fallback result, returned when timex is null or parsing below fails.
        var currentTime = System.currentTimeMillis()

        if (timex == null) {
            return currentTime
        }

        val calender = Calendar.getInstance()
        val year = calender.get(Calendar.YEAR)
        val month = calender.get(Calendar.MONTH) + 1
        val day = calender.get(Calendar.DAY_OF_MONTH)

        // Reference the specificTimeX if the original timexDate or timexTime is missing
        var (timexDate, timeTime) = splitTimex(timex)

        // Only parts missing from timex are taken from the fallback: timex 'XXXX-XX-05' with
        // 'XXXX-XX-XXT14:00' takes time '14:00'.
        if (specificTimeX != null && specificTimeX.isNotEmpty() &&
            (timexDate.isEmpty() || timeTime.isEmpty())) {
            val trainSpecificTimeX = splitTimex(specificTimeX)
            if (timexDate.isEmpty()) {
                timexDate = trainSpecificTimeX.first
            }
            if (timeTime.isEmpty()) {
                timeTime = trainSpecificTimeX.second
            }
        }

        try {
            // Resolve date
            val timeXDate = if (timexDate.isEmpty())
                "$year-$month-$day"
            else {
                val defaultDateParts = arrayOf(year.toString(), month.toString(), day.toString())
                // Up to three dash-separated fields replace today's year, month or day unless
                // empty or an X placeholder, so 'XXXX-XX-05' keeps the current year and month with
                // day 05.
                timexDate.split("-").forEachIndexed { index, part ->
                    if (part.isNotEmpty() && part != "XXXX" && part != "XX" && index < 3) {
                        defaultDateParts[index] = part
                    }
                }
                "${defaultDateParts[0]}-${defaultDateParts[1]}-${defaultDateParts[2]}"
            }

            // Resolve time
            val timeXTime = if (timeTime.isEmpty()) "9:0:0" else {
                val defaultTimeParts = arrayOf("0", "0", "0")
                timeTime.split(":").forEachIndexed { index, part ->
                    if (part.isNotEmpty() && part != "XX" && index < 3) {
                        defaultTimeParts[index] = part
                    }
                }
                "${defaultTimeParts[0]}:${defaultTimeParts[1]}:${defaultTimeParts[2]}"
            }

            // Handle week based dates
            var date = if (timeXDate.contains("W", ignoreCase = true)) {
                val matcher = WEEK_PATTERN.matcher(timeXDate)
                if (matcher.find()) {
                    val weekDateStr = matcher.group()
                    val weekDate = weekDateStr.replace("W", "", true).split("-")
                    val weekYear = weekDate[0].toInt()
                    val weekNumber = weekDate[1].toInt()
                    val weekRefTime =
                        getRoughWeekTime(weekYear, weekNumber, periodToHour(timeXTime))
                    "$weekYear-${weekRefTime[Calendar.MONTH] + 1}-${weekRefTime[Calendar.DAY_OF_MONTH]}"
                } else {
                    timeXDate
                }
            } else {
                timeXDate
            }

            // Handle special time periods
            val time = expandPeriodKeyword(timeXTime)

            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            sdf.parse("$date $time")?.let {
                val calendar = Calendar.getInstance()
                calendar.time = it
                currentTime = calendar.timeInMillis
            }
        } catch (e: Exception) {
            LogUtil.logErrorDetail("TimeUtils", "formatTimeX $timex failed! $e")

        }
        if (LogUtil.sInitialized) {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = currentTime
            LogUtil.logDebug("TimeUtils", "formatTimeX $timex -> " + SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.time))
        } else {
            LogUtil.logDebug("TimeUtils", "formatTimeX $timex -> $currentTime")
        }

        return currentTime
    }

    @JvmStatic
    fun expandPeriodKeyword(word: String) : String {
        var result = word
        // Only the first keyword found in this order is replaced, ignoring case: 'AF' gives
        // '15:00:00', and text without a keyword is returned unchanged.
        if (word.contains("EM", true)) {
            result = word.replace("EM", "2:00:00", true)
        } else if (word.contains("MO", true)) {
            result = word.replace("MO", "9:00:00", true)
        } else if (word.contains("MI", true)) {
            result = word.replace("MI", "12:00:00", true)
        } else if (word.contains("AF", true)) {
            result = word.replace("AF", "15:00:00", true)
        } else if (word.contains("NI", true)) {
            result = word.replace("NI", "19:00:00", true)
        } else if (word.contains("EV", true)) {
            result = word.replace("EV", "22:00:00", true)
        } else if (word.contains("DT", true)) {
            result = word.replace("DT", "11:00:00", true)
        }

        return result
    }

    @JvmStatic
    fun periodToHour(word: String) : Int {
        // Same order and hours as expandPeriodKeyword; text without a keyword also gives 11.
        return if (word.contains("EM", true)) {
            2
        } else if (word.contains("MO", true)) {
            9
        } else if (word.contains("MI", true)) {
            12
        } else if (word.contains("AF", true)) {
            15
        } else if (word.contains("NI", true)) {
            19
        } else if (word.contains("EV", true)) {
            22
        } else if (word.contains("DT", true)) {
            11
        } else {
            11
        }
    }

    @JvmStatic
    fun getRoughWeekTime(year: Int, week: Int, hour: Int): Calendar {
        LogUtil.logDebug("TimeUtils", "getRoughWeekTime year = $year week = $week hour = $hour")
        // Starts from the current moment, then sets the year and moves to January 1; week 1 is
        // that day itself, not a calendar week boundary.
        val calendar = GregorianCalendar()
        calendar[Calendar.YEAR] = year
        calendar[Calendar.MONTH] = 0
        calendar[Calendar.DATE] = 1
        val firstDay = calendar.clone() as GregorianCalendar
        firstDay.add(Calendar.DATE, (week - 1) * 7)
        firstDay.firstDayOfWeek = Calendar.MONDAY
        firstDay[Calendar.HOUR_OF_DAY] = hour
        firstDay[Calendar.MINUTE] = 0
        firstDay[Calendar.SECOND] = 0
        return firstDay
    }

    @JvmStatic
    fun getDayOfWeekName(time: Long): String {
        val date = Instant.ofEpochMilli(time)
        val dateTime = LocalDateTime.ofInstant(date, ZoneId.systemDefault())
        val dayOfWeek = dateTime.dayOfWeek
        // Full weekday name in the default locale and system time zone, such as 'Monday' in
        // English.
        return dayOfWeek.getDisplayName(TextStyle.FULL, Locale.getDefault())
    }

    @JvmStatic
    fun isSameDay(firstTime: Long, secondTime: Long): Boolean {
        val zoneId = ZoneId.systemDefault()
        val date1 = Instant.ofEpochMilli(firstTime).atZone(zoneId)
        val date2 = Instant.ofEpochMilli(secondTime).atZone(zoneId)
        // Compares local calendar dates, so 23:59 and 00:01 of the next day differ although two
        // minutes apart.
        return date1.toLocalDate() == date2.toLocalDate()
    }

    @JvmStatic
    fun isValidTimex(input : String?): Boolean {
        // Requires four digits, an optional uppercase W, two digits, a dash and two digits at the
        // start; a lowercase w or a one-digit field fails, and any trailing text is allowed.
        val pattern = Regex("^\\d{4}-(W)?\\d{2}-\\d{2}")
        val isMatch = input != null && input.isNotEmpty() && pattern.containsMatchIn(input)
        LogUtil.logDebug("TimeUtils", "isValidTimex $isMatch, $input")
        return isMatch
    }

    // firstTimeX is not after secondTimeX, compared by minute
    @JvmStatic
    fun isNotAfter(firstTimeX: String, secondTimeX: String): Boolean {
        // Truncating to whole minutes makes times within one minute equal, so the result is true.
        val time1 = formatTimeX(firstTimeX)  / 60_000
        val time2 = formatTimeX(secondTimeX)  / 60_000
        return time1 <= time2
    }

    @JvmStatic
    fun isNotInPast(timeX: String): Boolean {
        // A target within the current minute still counts as not in the past.
        val currentTime = System.currentTimeMillis()  / 60_000
        val targetTime = formatTimeX(timeX) / 60_000
        return targetTime >= currentTime
    }

    /**
     * Null or empty input gives two empty strings; 'TimeX' is stripped before 'Time' so no stray X
     * remains.
     */
    fun splitTimex(timex: String?): Pair<String, String> {
        if (timex.isNullOrEmpty() ) {
            return Pair("", "")
        }
        // Strip label words and separators that may surround a non-standard TimeX.
        val filteredTimex = timex.replace("TimeX", "")
            .replace("Time", "")
            .replace("Date", "")
            .replace("|", "")
            .replace(" ", "")
        // The splitTimex will return a pair of date and time
        val parts = filteredTimex.split("(A)?(?<!D)T".toRegex())
        val date = if (parts.isNotEmpty()) parts[0] else ""
        val time = if (parts.size > 1) parts[1] else ""
        return Pair(date, time)
    }
}

package com.oplus.smartanalysis.util

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

fun sortedVersions(versions: List<String>): List<String> {
    return versions.sortedWith(object : Comparator<String> {
        override fun compare(version1: String, version2: String): Int {
            val vals1 = version1.split(".")
            val vals2 = version2.split(".")
            // Missing trailing parts count as 0, so "1.2" and "1.2.0" compare equal.
            val n = maxOf(vals1.size, vals2.size)
            for (i in 0 until n) {
                // A part that is not an integer throws NumberFormatException, and the whole sort
                // fails.
                val a = if (i < vals1.size) vals1[i].toInt() else 0
                val b = if (i < vals2.size) vals2[i].toInt() else 0
                // Parts compare numerically, so "1.10" sorts after "1.9".
                if (a < b) {
                    return -1
                } else if (a > b) {
                    return 1
                }
            }
            return 0
        }
    })
}

/**
 * The rule server's ISO-8601 time (e.g. 2024-05-01T02:00:00Z) as the local "yyyy-MM-dd HH:mm:ss"
 * that the DB keeps and that is sent back as the request's timestamp; other text stays as it is.
 */
fun formatServerDateStr(date: String): String = runCatching {
    OffsetDateTime.parse(date).atZoneSameInstant(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
}.getOrDefault(date)

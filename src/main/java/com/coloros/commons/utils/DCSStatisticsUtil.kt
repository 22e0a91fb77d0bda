/*
 * Sends a statistics event through StatisticsTracker on a new IO coroutine, so track returns at
 * once; the tracker gets the application context, and any failure is only logged.
 */
package com.coloros.commons.utils

import android.content.Context
import com.coloros.commons.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import statistics.StatisticsTracker

object DCSStatisticsUtil {
    @JvmStatic
    fun track(context: Context, eventID: String, eventMap: Map<String, String>) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                StatisticsTracker.track(context.applicationContext, "YOUR_APP_ID", "YOUR_LOG_TAG", eventID, eventMap)
            } catch (t: Throwable) {
                LogUtil.logErrorThrowable("DCSStatisticsUtil", "track, error", t)
            }
        }
    }
}

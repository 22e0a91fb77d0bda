/*
 * Reports that a calendar permission prompt was shown, as the event "memo_clip_cal_perm_exp" with
 * its permission type. The work runs in a new IO coroutine, so the caller does not wait.
 */
package com.oplus.gleanerservice.prisavan.track

import android.content.Context
import com.coloros.commons.logDebug
import com.coloros.commons.logErrorDetail
import com.coloros.commons.utils.DCSStatisticsUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 日历权限展示 埋点上报
 */
object CalendarPermissionShowTrack {

    fun trackShow(context: Context?, permType: String) {
        CoroutineScope(Dispatchers.IO).launch {
            // When the context is null, the event is dropped after an error log, and the caller
            // gets no result.
            if (context==null){
                logErrorDetail("CalendarPermissionShowTrack", "track, context is null")
                return@launch
            }
            val mapParams = hashMapOf<String, String>()
            mapParams["perm_type"] = permType
        logDebug("CalendarPermissionShowTrack", "track, $permType")
            DCSStatisticsUtil.track(context, "memo_clip_cal_perm_exp", mapParams)
        }
    }
}

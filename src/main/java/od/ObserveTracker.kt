/*
 * Builds string maps for three observation events (polling results, start and stop), logs each
 * map, then sends it to DCSStatisticsUtil.track under a fixed event name. Each call builds a fresh
 * HashMap, so calls share no state and need no order.
 */
package od

import android.content.Context
import com.coloros.commons.utils.DCSStatisticsUtil
import app.launch.ObserveLog

object ObserveTracker {
    private const val TAG = "ObserveTrack"

    fun trackObservePolling(context: Context, taskKey: String, pollingCount: Int, successCount: Int, h5ParserCount: Int, h5ParserCode: String, failureCount: Int, pollFailCode: String?,duration: Long) {
        val extra = HashMap<String, String>()
        // The task key is written under both uni_id and task_id, so every event from these methods
        // carries it twice.
        extra["uni_id"] = taskKey
        extra["task_id"] = taskKey
        extra["poll_total_cnt"] = "${pollingCount}"
        extra["poll_succ_cnt"] = "${successCount}"
        extra["h5_parse_succ_cnt"] = "${h5ParserCount}"
        extra["h5_parse_succ_code"] = h5ParserCode
        extra["poll_fail_cnt"] = "${failureCount}"
        // A null failure code becomes an empty string because the map holds only non-null strings.
        extra["poll_fail_code"] = pollFailCode?:""
        extra["poll_dur_ms"] = "${duration}"
        // The map is logged before it is sent, so the log shows the exact payload.
        ObserveLog.i(TAG, "trackObservePolling: $extra")
        DCSStatisticsUtil.track(context, "memo_assisted_poll", extra)
    }

    fun trackStartObserve(
        context: Context,
        taskKey: String,
        observeType: String,
        targetPackageName: String,
        targetClassName: String,
        targetLabel: String?,
        targetAppId: String?,
        targetUrl: String?,
        startResult: String,
        failCode: Int?
    ) {
        val extra = HashMap<String, String>()
        extra["uni_id"] = taskKey
        extra["task_id"] = taskKey
        extra["assisted_type"] = observeType
        extra["target_pkg_name"] = targetPackageName
        extra["target_cls_name"] = targetClassName
        extra["target_pg_label"] = targetLabel ?: ""
        extra["mini_app_id"] = targetAppId ?: ""
        extra["mini_app_url"] = targetUrl ?: ""
        extra["start_result"] = startResult
        // Unlike the nullable strings above, a null failCode is not defaulted; the template turns
        // it into the text null.
        extra["fail_code"] = "${failCode}"
        ObserveLog.i(TAG, "trackStartObserve: $extra")
        DCSStatisticsUtil.track(context, "memo_assisted_start", extra)
    }

    fun trackStopObserve(context: Context, taskKey: String, duration: Long, stopReason: Int) {
        val extra = HashMap<String, String>()
        extra["uni_id"] = taskKey
        extra["task_id"] = taskKey
        extra["bangkan_dur_ms"] = "${duration}"
        extra["stop_reason"] = "${stopReason}"
        ObserveLog.i(TAG, "trackStopObserve: $extra")
        DCSStatisticsUtil.track(context, "memo_assisted_stop", extra)
    }

}

/*
 * Reports the start of an interaction as "memo_clip_event_start", with its entry type, app names,
 * split-screen type and interaction id. Each call first gives InteractionIdManager a new id on the
 * caller's thread. It then launches an IO coroutine that builds the parameters, reads that id and
 * sends the event.
 */
package com.oplus.gleanerservice.prisavan.track

import android.content.Context
import androidx.annotation.Keep
import com.coloros.commons.logDebug
import com.coloros.commons.logErrorDetail
import com.coloros.commons.utils.DCSStatisticsUtil
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object PrisaVanStartTrack {

    fun track(
        context: Context?,
        entryType: Int,
        appName: String?,
        appPgName: String?,
        largeScreenType: String = "0"
    ) {
        InteractionIdManager.clearId()
        // The new id is set before the coroutine starts, so code calling getId after track returns
        // already sees this interaction's id.
        InteractionIdManager.refreshId()
        CoroutineScope(Dispatchers.IO).launch {
            if (context == null) {
                logErrorDetail("PrisaVanStartTrack", "track, context is null")
                return@launch
            }
            val params = hashMapOf<String, String>()
            // An entry type equal to TriggerType.UNKNOWN.value is reported as "others"; any other
            // value, for example 3, is sent as "3".
            params["entry_type"] = if (entryType == TriggerType.UNKNOWN.value) "others" else entryType.toString()
            // Null app names are left out of the parameters, while the debug log shows them as
            // empty strings.
            appName?.let { params["app_name"] = it }
            appPgName?.let { params["app_pg_name"] = it }
            params["split_screen_type"] = largeScreenType
            params["uni_id"] = InteractionIdManager.getId()
            logDebug("PrisaVanStartTrack", "track, ${LogBean(entryType, appName ?: "", appPgName ?: "", largeScreenType)}")
            DCSStatisticsUtil.track(context, "memo_clip_event_start", params)
        }
    }

    @Keep
    data class LogBean(
        val entryType: Int,
        val appName: String,
        val appPgName: String,
        val largeScreenType: String
    )
}

/*
 * Decides whether an observation type is enabled through an int flag in this app's manifest
 * metadata. getMetadataKey maps the type string to a flag key and isSupportWatch reads it; init
 * must store the application context first.
 */
package app.observe.config

import android.content.Context
import android.content.pm.PackageManager
import app.launch.ObserveLog
import app.observe.status.ObserveType
import com.coloros.commons.LogUtil

object ConfigInfoManager {

    private lateinit var appContext: Context

    fun init(context: Context) {
        // Only the first init call takes effect; later contexts are ignored.
        if (!this::appContext.isInitialized) {
            this.appContext = context.applicationContext
            ObserveLog.debug("ConfigInfoManager", "ConfigInfoManager initialized with ApplicationContext.")
        }
    }

    @JvmStatic
    fun isSupportWatch(type: String): Boolean {
        // Types with no mapped key count as unsupported.
        val key = getMetadataKey(type) ?: return false

        // Any exception, such as an uninitialized appContext or absent metaData, becomes null and
        // so false.
        val result = runCatching {
            val packageManager = appContext.packageManager
            val applicationInfo = packageManager.getApplicationInfo(
                appContext.packageName,
                PackageManager.GET_META_DATA
            )
            // Only the value 1 enables the watch; a missing key reads as 0.
            applicationInfo.metaData.getInt(key) == 1
        }.getOrNull()
        if (result != null) {
            LogUtil.logDebug("ConfigInfoManager", "isSupportWatch: result = $result, key = $key")
            return result
        }
        return false
    }

    // 根据观察类型获取 metadata 中对应的开关 key
    fun getMetadataKey(type: String): String? {
        ObserveLog.debug("ConfigInfoManager", "getMetadataKey type:$type")
        return when {
            type == ObserveType.TYPE_PICKUP_CODE.value -> "enable_pickup_code_watch"
            type == ObserveType.TYPE_TEAM_TALK_TAXI.value -> "enable_teamtalk_taxi_watch"
            type == ObserveType.TYPE_AIR_TICKET_PRICE.value -> "enable_flight_watch"
            type == ObserveType.TYPE_SPORT_EVENT.value -> "enable_sport_watch"
            else -> null
        }
    }
}

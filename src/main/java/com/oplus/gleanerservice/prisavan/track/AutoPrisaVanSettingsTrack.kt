/*
 * Sends analytics events about the automatic per-app settings switches. trackAutoPrisaVanList
 * works inside an io block and goes ahead only when at least 24 hours have passed since its stored
 * timestamp. It keeps only installed packages and maps each known package to a fixed numeric id.
 * It then records each switch as 1 or 0 in two sorted maps and sends both as JSON in one
 * "memo_auto_switch_list" event. trackSettingsSwitchState sends one switch change directly on the
 * caller's thread, with no throttling.
 */
package com.oplus.gleanerservice.prisavan.track

import android.content.Context
import app.prisavan.FlashAutoConfig
import app.prisavan.PackageInfoManager
import app.prisavan.tracking.FlashNoteSettings
import com.coloros.commons.logDebug
import com.coloros.commons.logWarn
import com.coloros.commons.utils.DCSStatisticsUtil
import com.oplus.gleanerservice.prisavan.framework.ability.config.AutoPrisaVan
import com.oplus.smartanalysis.util.io
import com.oplus.smartanalysis.util.toJson
import java.util.TreeMap

object AutoPrisaVanSettingsTrack {

    /**
     * Numeric ids for appType 2 packages, used as keys in accountStateMap; packages not listed
     * here are logged and left out of the report.
     */
    private val accountAppIds = hashMapOf(
        "com.tencent.mm" to 1,
        "com.eg.android.AlipayGphone" to 2,
        "com.unionpay" to 3,
    )

    /**
     * Numeric ids for appType 1 packages, used as keys in collectionStateMap; the same package can
     * have a different id here than in accountAppIds.
     */
    private val collectionAppIds = hashMapOf(
        "com.tencent.mm" to 1,
        "com.zhihu.android" to 2,
        "com.sina.weibo" to 3,
        "com.ss.android.article.news" to 4,
        "com.xingin.xhs" to 5,
        "com.douban.frodo" to 6,
        "com.ss.android.ugc.aweme" to 7
    )

    fun trackAutoPrisaVanList(context: Context, autoPrisaVan: List<AutoPrisaVan>) {
        io {
            // A missing timestamp reads as 0L, so the first run always passes the check below.
            val lastTerminalTime = FlashNoteSettings.getNoteValue("auto_flash_notes_settings_terminal_time", 0L)
            // Report at most once per day
            if (System.currentTimeMillis() - lastTerminalTime <= 86400000L) {
                return@io
            }
            // The timestamp is stored before the maps are built or sent, so an exception after
            // this point still blocks the next run for 24 hours.
            FlashNoteSettings.putNoteValue("auto_flash_notes_settings_terminal_time", System.currentTimeMillis())

            // TreeMap keeps ids in ascending order, so the JSON keys come out in a stable order,
            // such as ids 1 and 3 before 7.
            val accountStateMap = TreeMap<Int, Int>()
            val collectionStateMap = TreeMap<Int, Int>()

            // The input is copied with toList before filtering. Uninstalled packages and appType
            // values other than 1 or 2 add nothing, and a repeated package overwrites its earlier
            // state.
            autoPrisaVan.toList().filter {
                PackageInfoManager.isPackageInstalled(context, it.packageName)
            }.forEach { autoPrisaVanConfigFromSettings ->
                if (autoPrisaVanConfigFromSettings.appType == 1) {
                    collectionAppIds[autoPrisaVanConfigFromSettings.packageName]?.let { id ->
                        collectionStateMap[id] = if (FlashAutoConfig.isAutoCollectEnabled(autoPrisaVanConfigFromSettings.packageName)) 1 else 0
                    } ?: logWarn("AutoPrisaVanFromSettingsTrack", "trace, not find packageName:${autoPrisaVanConfigFromSettings.packageName}")
                } else if (autoPrisaVanConfigFromSettings.appType == 2) {
                    accountAppIds[autoPrisaVanConfigFromSettings.packageName]?.let { id ->
                        accountStateMap[id] = if (FlashAutoConfig.isEltaRioEnabled(autoPrisaVanConfigFromSettings.packageName)) 1 else 0
                    } ?: logWarn("AutoPrisaVanFromSettingsTrack", "trace, not find packageName:${autoPrisaVanConfigFromSettings.packageName}")
                }
            }

            // The event is still sent when both maps are empty.
            val params = hashMapOf<String, String>()
            val accountStateJson = accountStateMap.toJson()
            val collectionStateJson = collectionStateMap.toJson()
            logDebug("AutoPrisaVanFromSettingsTrack", "trace, accountStateJson:$accountStateJson, collectionStateJson:$collectionStateJson")
            params["acco_state"] = accountStateJson
            params["coll_state"] = collectionStateJson
            DCSStatisticsUtil.track(context, "memo_auto_switch_list", params)
        }
    }

    /**
     * nameType and moduleName are sent as decimal strings, and isOn is sent as "1" or "0".
     */
    fun trackSettingsSwitchState(context: Context, moduleName: Int, isOn: Boolean, nameType: Int) {
        val params = hashMapOf<String, String>()
        params["module_name"] = moduleName.toString()
        params["name"] = nameType.toString()
        params["on_state"] = if (isOn) "1" else "0"
        logDebug("AutoPrisaVanFromSettingsTrack", "trackSettingsSwitchState, nameType:$nameType, state:${if (isOn) 1 else 0}")
        DCSStatisticsUtil.track(context, "memo_auto_switch_master", params)
    }
}

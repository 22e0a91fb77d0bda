/*
 * Converts stored TelneVelBeanEntity rows into config objects by splitting appName on a dash and
 * reading the JSON held in ext. An ext of "-1" marks a row without JSON, so each converter falls
 * back to defaults, or to null for AutoPaymentTips. toAutoPrisaVan calls pickSettingSubTitle,
 * which picks a subtitle by version through isVersionLess. Parse failures are logged, not thrown.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.config

import android.content.Context
import com.coloros.commons.LogUtil
import com.coloros.commons.repository.db.dao.TelneVelBeanEntity
import com.coloros.commons.utils.PackageUtils
import app.extension.jsonToBean
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.max

fun pickSettingSubTitle(extParams: JSONObject, isSupportBillsNotification: Boolean): String {
    val tag = "AutoPrisaVan"
    val versionInner = "17.0.4"
    val uiVersion = "17.0.4";

    try {
        val itemArray = extParams.optJSONArray("settingsSubTitleText")
        if (itemArray == null || itemArray.length() == 0) {
            LogUtil.logDebug(tag, "versionArray: $itemArray")
            return ""
        }
        // An exact version match returns at once; otherwise the entry with the highest version
        // strictly below uiVersion wins. With uiVersion 17.0.4 and entries 16.0.0, 17.0.0 and
        // 18.0.0, entry 18.0.0 is skipped as not lower and 17.0.0 replaces 16.0.0 as closer, so
        // its value is returned. Non-numeric parts count as 0.
        val uiVersionArray = uiVersion.split(".").map { it.toIntOrNull() ?: 0 }
        var targetVersionArray: List<Int>? = null
        var settingText: String = ""

        for (i in 0 until itemArray.length()) {
            val item = itemArray.optJSONObject(i)
            val version = item.optString("version")
            var value = item.optString("value")
            val valueInner = item.optString("value2")
            // value2 replaces value only when bill notifications are supported and value2 is
            // non-empty.
            if (isSupportBillsNotification && valueInner.isNotEmpty()) {
                value = valueInner
            }
            if (version == versionInner) {
                return value
            }
            val versionArray = version.split(".").map { it.toIntOrNull() ?: 0 }
            if (isVersionLess(versionArray, uiVersionArray)) {
                if (targetVersionArray == null || isVersionLess(targetVersionArray, versionArray)) {
                    targetVersionArray = versionArray
                    settingText = value
                }
            }
        }
        // Empty when no entry is lower than uiVersion.
        return settingText
    } catch (e: JSONException) {
        LogUtil.logDebug(tag, "json error: $e")
        return ""
    }
}

// Returns true when version v1 is lower than v2; missing parts count as 0.
fun isVersionLess(v1: List<Int>, v2: List<Int>): Boolean {
    // The shorter list is padded with zeros, so [17,0] against [17,0,0] is false, while [17,0]
    // against [17,0,4] is true at the third part.
    val maxLength = max(v1.size, v2.size)

    for (i in 0 until maxLength) {
        val v1Part = if (i in v1.indices) v1[i] else 0
        val v2Part = if (i in v2.indices) v2[i] else 0

        if (v1Part < v2Part) {
            return true
        }
        if (v1Part > v2Part) {
            return false
        }
    }

    return false
}

fun TelneVelBeanEntity.toAutoPrisaVan(context: Context, isSupportBillsNotification: Boolean): AutoPrisaVan {
    // A name such as "pkg-App" gives package "pkg" and app "App". Without a dash the app name is
    // empty, and parts after a second dash are dropped.
    val names = this.appName.split("-")
    val packageName = names.getOrElse(0) { "" }
    val appName = names.getOrElse(1) { "" }
    val pageName = pageName
    val pageControlName = pageControlName
    // These defaults hold only when ext is "-1". Once JSON is read, missing keys give appType 0
    // and switchOpen false through optInt and optBoolean.
    var appType = -1
    var subType = -1
    var targetActivity = ""
    var switchOpen = true
    var settingSubTitle = ""
    var appSubTitle = ""
    var isFindAllTargetActivity = false

    var extractionRule: AutoPrisaVan.ExtractionRule? = null
    var whitelist: MutableList<String>? = null

    // Fields parsed before a failure keep their values. A bad whitelist entry, for example, leaves
    // appType, the subtitles and extractionRule set but whitelist null.
    try {
        if (ext != "-1") {
            val jsonObject = JSONObject(ext)
            appType = jsonObject.optInt("appType")
            subType = jsonObject.optInt("subType", -1)
            switchOpen = jsonObject.optBoolean("switchOpen")
            appSubTitle = jsonObject.optString("appSubTitleResName")
            val newSettingText = pickSettingSubTitle(jsonObject, isSupportBillsNotification);
            settingSubTitle = newSettingText;
            targetActivity = jsonObject.optString("targetActivity")
            isFindAllTargetActivity = jsonObject.optBoolean("isFindAllTargetActivity", false)
            extractionRule = jsonObject.optString("extractionRule").jsonToBean(AutoPrisaVan.ExtractionRule::class.java)
            val jsonArray = jsonObject.optJSONArray("whitelist")
            if (jsonArray != null) {
                val list = mutableListOf<String>()
                for (i in 0 until jsonArray.length()) {
                    list.add(jsonArray.getString(i))
                }
                whitelist = list
            }
        }
    } catch (e: Throwable) {
        LogUtil.logDebug("AutoPrisaVan", "obtainAutoPrisaVanConfig: get appType error: ${e.message}")
    }
    return AutoPrisaVan(
        packageName,
        appName,
        pageName,
        pageControlName,
        targetActivity,
        switchOpen,
        isFindAllTargetActivity,
        appType,
        subType,
        appSubTitle,
        settingSubTitle,
        whitelist,
        extractionRule,
        PackageUtils.isPackageInstalled(context, pageControlName),
    )
}

fun TelneVelBeanEntity.toNotificationAutoNotes(): NotificationAutoNotes {
    val names = this.appName.split("-")
    val packageName = names.getOrElse(0) { "" }
    val appName = names.getOrElse(1) { "" }
    val pageName = pageName

    var extension: NotificationAutoNoteExt? = null
    // A missing nested "ext" key or unparsable JSON leaves extension null, with only a log line.
    kotlin.runCatching {
        if (ext == "-1") {
            return@runCatching
        }
        val json = JSONObject(ext).getString("ext")
        extension = json.jsonToBean(NotificationAutoNoteExt::class.java)
    }.onFailure {
        LogUtil.logDebug("toAutoPaymentNotification", it.message)
    }

    return NotificationAutoNotes(packageName, appName, pageName = pageName, ext = extension)
}

/**
 * Returns null when ext is "-1" or its JSON cannot be parsed. Missing keys become empty strings
 * through optString.
 */
fun TelneVelBeanEntity.toAutoPaymentTips(): AutoPaymentTips? {
    return kotlin.runCatching {
        if (ext == "-1") {
            return@runCatching null
        }

        val tips = AutoPaymentTips()
        with(JSONObject(ext)) {
            tips.settingTitle = optString("settingTitle")
            tips.settingTitle2 = optString("settingTitle2")
            tips.title = optString("title")
            tips.appTitle = optString("appTitle")
            tips.appSubtitle = optString("appSubtitle")
            tips.sceneTitle = optString("sceneTitle")
            tips.sceneSubtitle = optString("sceneSubtitle")
        }
        tips
    }.onFailure {
        LogUtil.logDebug("AutoPaymentTips", it.message)
    }.getOrNull()
}

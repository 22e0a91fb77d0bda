package com.coloros.commons

import android.util.Log

/*
 * Top-level forms of LogUtil's calls. The ...WithI forms are written whatever sDevelopMode says,
 * the debug one at info level.
 */

fun logDebug(tag: String, info: String) = LogUtil.logDebug(tag, info)

fun logWarn(tag: String, info: String) = LogUtil.logWarn(tag, info)

fun logErrorDetail(tag: String, info: String) = LogUtil.logErrorDetail(tag, info)

fun logLongInfo(tag: String, subTag: String, info: String) = LogUtil.logLongInfo(tag, subTag, info)

fun logDebugWithI(tag: String, info: String) {
    Log.i(LOG_TAG, "$tag: $info")
}

fun logWarnWithI(tag: String, info: String) = LogUtil.logWarn(tag, info)

fun logErrorWithI(tag: String, info: String) = LogUtil.logErrorDetail(tag, info)

private const val LOG_TAG = "BriretecServiceLog"

/*
 * Exposes a content provider whose only working entry point is call(), which answers two methods.
 * "querySupported" runs five checks concurrently on the default dispatcher under a 100 ms timeout,
 * blocking the caller with runBlocking, and reports 1 only when every check passes. "getConfig"
 * reads two scene lists from TelneVelManager and packs a blacklist array, switch values and a
 * stored timestamp into one JSON string. Per-page list types and the screenshot switch are cached
 * in fields and reused by later queries, while the other ContentProvider overrides return null or
 * 0.
 */
package com.oplus.gleanerservice.prisavan.function

import android.app.KeyguardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.util.Log
import app.prisavan.tracking.FunctionSupportUtils
import app.prisavan.tracking.KeyLogTrack
import app.scene.TelneVelManager
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import com.coloros.commons.repository.db.dao.TelneVelBeanEntity
import com.coloros.commons.utils.OplusActivityManagerUtils
import com.coloros.commons.utils.AppContextHolder
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType
import com.oplus.gleanerservice.prisavan.framework.ability.config.FlashNoteType
import com.oplus.gleanerservice.prisavan.framework.ability.config.ScreenshotSwitch
import prisavan.config.ConfigInfoManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class FunctionProvider : ContentProvider() {

    companion object {
        private const val TAG = "FunctionProvider"
        private const val METHOD_QUERY_SUPPORTED = "querySupported"
        private const val METHOD_GET_CONFIG = "getConfig"
        /**
         * Milliseconds, as passed to withTimeoutOrNull in checkTasksWithTimeout.
         */
        private const val RETRIEVE_TIMEOUT: Long = 100
        private const val AI_MEMORY_PACKAGE_NAME = "com.oplus.aimemory"
        private const val AI_MEMORY_SUPPORT_KEY = "supportLandscape"
    }

    /**
     * A getter, so the application context is fetched on every access rather than captured at
     * construction.
     */
    private val mContext get() = BaseApplication.getAppContext()
    /**
     * Cache keyed "packageName_className" and filled from the Default dispatcher; entries are
     * never removed, so a page keeps its first lookup result for the provider's lifetime.
     */
    private val flashNoteTypeMap = ConcurrentHashMap<String, FlashNoteType>()
    /**
     * Loaded lazily by isSwitchState; if the loader returns null, the next call tries again.
     */
    private var mScreenshotSwitch: ScreenshotSwitch? = null

    /**
     * Nothing to set up here; all state is loaded lazily inside call().
     */
    override fun onCreate(): Boolean {
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int = 0

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        return when (method) {
            METHOD_QUERY_SUPPORTED -> {
                // Bundle.getInt returns 0 for a missing key, so this is null only when extras
                // itself is null.
                val triggerTypeValue: Int? = extras?.getInt("triggerType")
                Log.i(TAG, "call method:$method, triggerValue:$triggerTypeValue")
                // Area screenshots get a null Bundle rather than a Bundle holding supported = 0.
                if (TriggerType.SCREENSHOT_AREA.value == triggerTypeValue) {
                    LogUtil.logDebug(TAG, "area screenshot not collect")
                    null
                } else {
                    val bundle = Bundle()
                    bundle.putInt("supported", isSupportedShowFlash(triggerTypeValue))
                    bundle
                }
            }

            METHOD_GET_CONFIG -> {
                Bundle()
                    .also {
                        val telneVelManager = TelneVelManager
                        val beans: List<TelneVelBeanEntity>? =
                            telneVelManager.queryScenes("prisaVan")
                        // A null scene list yields an empty JSON array.
                        val blacklist = convertBlacklist(beans)
                        val switchesBeans =
                            telneVelManager.queryScenes("prisaVan_sreenshot")
                        // When the query returns null, put() with a null value leaves the
                        // "switches" key out of the JSON entirely.
                        val switches: Any? =
                            switchesBeans?.let { convertSwitchState(it) }
                        // Falls back to 0L when no update time has been stored.
                        val timestamp = AppContextHolder.getValue(
                            "scene_rule_update_time",
                            0L
                        )
                        val json = JSONObject()
                        json.put("timestamp", timestamp)
                        json.put("blacklist", blacklist)
                        json.put("switches", switches)
                        it.putString("config", json.toString())
                    }
            }

            else -> null
        }
    }

    /**
     * Each bean's ext is parsed on its own, so one malformed entry is logged and skipped while the
     * rest are still listed; with beans whose listType values are 2, 1 and 2, the array holds two
     * objects.
     */
    private fun convertBlacklist(beans: List<TelneVelBeanEntity>?): JSONArray {
        val list = JSONArray()

        beans?.forEach {
            try {
                val ext = JSONObject(it.ext)
                val type = ext.optInt("listType")
                // listType 2 marks a blacklisted page
                if (type == 2) {
                    list.put(JSONObject().apply {
                        put("packageName", it.appName)
                        put("pageName", it.pageName)
                        put("pageControlName", it.pageControlName)
                    })
                }
            } catch (e: Throwable) {
                LogUtil.logErrorThrowable(TAG, "parse blacklist item error", e)
            }
        }
        return list
    }

    /**
     * Only the last bean counts. An empty list gives {}, missing keys default to normal 1, long 1
     * and area 0, and a parse failure returns whatever was put before the error.
     */
    private fun convertSwitchState(beans: List<TelneVelBeanEntity>): JSONObject {
        if (beans.isEmpty()) {
            return JSONObject()
        }

        val last = beans.last()

        val result = JSONObject()
        try {
            val ext: JSONObject = JSONObject(last.ext)
            result.put("screenshotNormal", ext.optInt("screenshotNormal", 1))
            result.put("screenshotLong", ext.optInt("screenshotLong", 1))
            result.put("screenshotArea", ext.optInt("screenshotArea", 0))
        } catch (e: Throwable) {
            LogUtil.logErrorThrowable(TAG, "parse switch config error", e)
        }

        return result
    }

    /**
     * runBlocking holds the calling thread until the checks finish or the timeout fires, and the
     * Boolean result is mapped to 1 or 0 for the Bundle.
     */
    private fun isSupportedShowFlash(triggerValue: Int?): Int {
        with(runBlocking {
            checkTasksWithTimeout(triggerValue)
        }) {
            val isSupported = if (this) 1 else 0

            LogUtil.logInfo(TAG, "Return is support isSupported = $isSupported")

            return isSupported
        }
    }


    /**
     * The five async children run in the withContext scope, and their results come back in list
     * order, which the debug log relies on when it reads indexes 0 to 4. A timeout counts as
     * supported, while an exception that reaches the catch block counts as unsupported.
     */
    private suspend fun checkTasksWithTimeout(triggerValue: Int?): Boolean {
        return withContext(Dispatchers.Default) {
            try {
                val startTime = System.currentTimeMillis()

                val results = withTimeoutOrNull(RETRIEVE_TIMEOUT) {
                    listOf(
                        async { isShowSupportLandscape() },
                        async { !FunctionSupportUtils.isNoteSupportedInWindow(mContext, false) },
                        async { !isBackList() },
                        async { !isLockScreen() },
                        async { isSwitchState(triggerValue) }
                    ).awaitAll()
                } ?: run {
                    // A timeout is treated as supported
                    LogUtil.logWarn(TAG, "Operation timed out after ${RETRIEVE_TIMEOUT}ms")
                    // Returning from withContext skips the logging and the AND step, so a slow
                    // check turns the whole answer into true.
                    return@withContext true
                }


                val totalTime = System.currentTimeMillis() - startTime
                LogUtil.logDebug(
                    TAG,
                    (
                        "call isSupportedShowFlash" +
                                ", totalTime:$totalTime" +
                                ", results:" +
                                "isShowSupportLandscape:${results[0]}" +
                                ", isModel:${results[1]}" +
                                ", isNotBackList:${results[2]}" +
                                ", isNotLockScreen:${results[3]}" +
                                ", isSwitchState:${results[4]}"
                    ).trimIndent()
                )

                // The list always has five elements, so reduce never sees an empty list; for
                // example, [true, true, false, true, true] reduces to false.
                val isSupported = results.reduce { acc, result -> acc && result }

                LogUtil.logInfo(TAG, "Return is support isSupported = $isSupported")
                isSupported
            } catch (e: Throwable) {
                LogUtil.logErrorThrowable(
                    TAG,
                    "call isSupportedShowFlash, exception:${e.message}",
                    e
                )
                false
            }
        }
    }


    /**
     * Returns false when there is no top component. For a top activity com.a/com.a.Main the key is
     * "com.a_com.a.Main", and a fresh lookup is stored before listType is checked. A value of 2
     * logs a memory failure and reports blacklisted, which the caller negates.
     */
    private suspend fun isBackList(): Boolean {
        LogUtil.logDebug(TAG, "isBackList")
        OplusActivityManagerUtils.getTopActivityComponentName()?.let {
            val key = it.packageName + "_" + it.className
            var item = flashNoteTypeMap[key]
            if (item == null) {
                item = ConfigInfoManager
                    .getPrisaVanType(mContext, it.packageName, it.className)
                flashNoteTypeMap[key] = item
            }
            if (item.listType == 2) {
                KeyLogTrack.logMemoryFail("page not support")
                return true
            }
        }
        return false
    }

    /**
     * True while the keyguard is locked; checkTasksWithTimeout negates it, so a locked device
     * fails the check.
     */
    private fun isLockScreen(): Boolean {
        LogUtil.logDebug(TAG, "isLockScreen")
        val keyguardManager: KeyguardManager =
            mContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

        return keyguardManager.isKeyguardLocked
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the package is not installed. Missing
     * metadata gives null and a missing key gives 0, and both yield false; only a metadata value
     * of exactly 1 passes.
     */
    private fun isShowSupportLandscape(): Boolean {
        LogUtil.logDebug(TAG, "isShowSupportLandscape")
        val pm = BaseApplication.getAppContext().packageManager
        val applicationInfo =
            pm.getApplicationInfo(AI_MEMORY_PACKAGE_NAME, PackageManager.GET_META_DATA)
        val supportLandScape = applicationInfo.metaData?.getInt(AI_MEMORY_SUPPORT_KEY)
        val checkForScreenshot = supportLandScape == 1
        Log.d(TAG, "checkForScreenshot: $checkForScreenshot")
        return checkForScreenshot
    }

    /**
     * Maps the trigger type onto the matching cached switch field and passes only when that field
     * equals 1. A null or unknown trigger, or a switch that failed to load, yields false.
     */
    private suspend fun isSwitchState(triggerValue: Int?): Boolean {
        LogUtil.logDebug(TAG, "isSwitchState")

        if (mScreenshotSwitch == null) {
            mScreenshotSwitch = ConfigInfoManager.getPrisaVanScreenShotSwitch(mContext);
                LogUtil.logDebug(TAG, "isSwitchState screenshotSwitch: $mScreenshotSwitch");
        }

        return mScreenshotSwitch?.let {
            when {
                triggerValue != null && triggerValue == TriggerType.SCREENSHOT_NORMAL.value -> it.screenshotNormal == 1
                triggerValue != null && triggerValue == TriggerType.SCREENSHOT_LONG.value -> it.screenshotLong == 1
                triggerValue != null && triggerValue == TriggerType.SCREENSHOT_AREA.value -> it.screenshotArea == 1
                else -> false
            }
        } ?: false
    }
}

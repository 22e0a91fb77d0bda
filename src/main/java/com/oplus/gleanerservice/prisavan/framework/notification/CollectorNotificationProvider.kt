/*
 * A ContentProvider whose only working entry point is call; the query, insert, update, delete and
 * getType overrides just return null or 0. For insertNotification, call checks device support and
 * several switches in order. Only when all pass does it build a NotificationInfo from the extras
 * and pass it to DeviceSubtype.addNotification. Callers learn the outcome only through the
 * returned Bundle.
 */
package com.oplus.gleanerservice.prisavan.framework.notification

import app.device.DeviceSubtype
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import app.welmetec.DeepThinkerUtils
import app.prisavan.FlashAutoConfig
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.framework.ability.config.NotificationInfo

class CollectorNotificationProvider : ContentProvider() {
    companion object {
        private const val TAG = "CollectorNotificationProvider"

        private const val METHOD_INSERT_NOTIFICATION = "insertNotification"

        private const val DT_RESULT_STATUS = "success"

        private const val DT_RESULT_MESSAGE = "message"
    }

    override fun onCreate(): Boolean {
        LogUtil.logDebug(TAG, "NotificationInfoProvider onCreate")
        // Returning true reports the provider as loaded; nothing is set up here.
        return true
    }

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0

    override fun getType(uri: Uri): String? = null

    /**
     * 插入通知信息
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        LogUtil.logWarn(TAG, "method: $method,extras:$extras")
        // Any method name other than insertNotification gets this Bundle back empty.
        val result = Bundle()
        runCatching {
            when (method) {
                METHOD_INSERT_NOTIFICATION -> {
                    extras?.run {
                        // Success is set before any check, so a call that a switch, a missing
                        // packageName or a null context turns away still reports true; only absent
                        // extras report false.
                        result.putBoolean(DT_RESULT_STATUS, true)
                        if (!DeepThinkerUtils.isSupportBillsNotification(context)) {
                            LogUtil.logWarn(TAG, "notification not support")
                            // return@runCatching leaves the whole block early, and call still
                            // returns result.
                            return@runCatching
                        }

                        // A value of 0 stops here; any other value lets the call go on.
                        if (FlashAutoConfig.getFlashEltaRioEnable() == 0) {
                            // 自动账单总开关
                            LogUtil.logWarn(TAG, "payment disable")
                            return@runCatching
                        }

                        if (FlashAutoConfig.isMemoryBillsSwitchEnabled().not()) {
                            LogUtil.logWarn(TAG, "payment switch disable")
                            return@runCatching
                        }

                        // The package must be present and non-empty and then enabled per app
                        // through isEltaRioEnabled.
                        val packageName = getString("packageName")
                        if (packageName.isNullOrEmpty()) {
                            LogUtil.logWarn(TAG, "packageName is null")
                            return@runCatching
                        }
                        if (FlashAutoConfig.isEltaRioEnabled(packageName).not()) {
                            LogUtil.logWarn(TAG, "payment app switch disable packageName:$packageName")
                            return@runCatching
                        }
                        if (context == null) {
                            LogUtil.logWarn(TAG, "context is null")
                            return@runCatching
                        }
                        // A missing title, content or extra becomes an empty string, and a missing
                        // postTime becomes 0 because Bundle.getLong defaults to 0.
                        val info = NotificationInfo(
                            packageName,
                            getString("title", ""),
                            getString("content", ""),
                            getLong("postTime"),
                            getString("extra", "")
                        )
                        // context is read again through the provider getter, so the !! relies on
                        // the null check just above.
                        DeviceSubtype.addNotification(context!!, info)
                    } ?: run {
                        result.putBoolean(DT_RESULT_STATUS, false)
                        result.putString(DT_RESULT_MESSAGE, "no extras provider")
                    }
                }
            }
        }.onFailure {
            // A thrown exception is only logged, and result keeps whatever was put before it,
            // which may already be success true.
            LogUtil.logErrorDetail(TAG, "$method failure: ${it.message}")
        }
        return result
    }
}

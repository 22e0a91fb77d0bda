/*
 * Queries and configures a notification-listening service in another app through
 * ContentResolver.call on one fixed provider URI, where each operation is chosen by a method-name
 * string. The check, register and unregister calls all go through that provider, and the first two
 * read the integer under "result" in the returned Bundle as the status. Register turns app rule
 * entries into a JSON list passed in an extras Bundle, and updateNotificationListener re-runs it
 * in the background with rules from ConfigInfoManager. The remaining helpers read system settings,
 * per-package feature flags, or start a privacy-policy screen, and the object holds no state
 * beyond constants.
 */
package app.welmetec

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.coloros.commons.LogUtil
import prisavan.config.ConfigInfoManager
import app.prisavan.FlashAutoConfig
import app.prisavan.tracking.FeatureSupportChecker
import com.oplus.gleanerservice.prisavan.framework.ability.config.NotificationAutoNotes
import com.oplus.gleanerservice.prisavan.framework.ability.config.NotificationRule
import app.extension.toJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object DeepThinkerUtils {
    private const val LOG_TAG = "DeepThinkerUtils"
    private const val WELMETEC_CONTENT_URI =
        "content://com.oplus.deepthinker.provider.NotificationRegistrationProvider"
    private const val REGISTER_NOTIFICATION_LISTENER = "registerNotificationListener"
    private const val UNREGISTER_NOTIFICATION_LISTENER = "unRegisterNotificationListener"
    private const val CHECK_SERVICE_ENABLE = "checkServiceEnable"
    private const val WELMETEC_SERVICE_ENABLE = "serviceEnable"
    private const val METHOD_EXPORTPLAN = "key_com_oplus_deepthinker"
    private const val METHOD_SAVEACCOUNTPAGE = "oplus.intent.action.deepthinker.PRIVACY_POLICY_ACTIVITY"
    private const val METHOD_SAVEACCOUNTPAGE_COUI = "oplus.intent.action.deepthinker.PRIVACY_POLICY_COUI_ACTIVITY"
    private const val FUNCTION_FLAG = "support_bills_notification_listener"
    private const val FUNCTION_FLAG_AIMEMORY = "support_auto_bills_notification_listener"
    private const val PACKAGE_NAME = "com.oplus.deepthinker"
    private const val PACKAGE_NAME_AIMEMORY = "com.oplus.aimemory"
    private const val KEY_SERVICE_ENABLE = "result"
    private const val REGISTER_PARAM = "rules"

    @JvmStatic
    fun checkWelmeTecEnable(context: Context?): Boolean {
        // A null context or a missing resolver returns false without touching the provider.
        val resolver = context?.applicationContext?.contentResolver
        if (resolver == null) {
            LogUtil.logWarn(LOG_TAG, "contentResolver is null")
            return false
        }
        try {
            val resultBundle =
                resolver.call(Uri.parse(WELMETEC_CONTENT_URI), CHECK_SERVICE_ENABLE, null, null)
            // Bundle.getInt gives 0 when the key is absent, so a reply without "result" still
            // counts as success here; a null reply makes both values null and the method returns
            // false.
            val callResult = resultBundle?.getInt(KEY_SERVICE_ENABLE)
            val isEnable = resultBundle?.getBoolean(WELMETEC_SERVICE_ENABLE, false)
            return callResult == 0 && isEnable == true
        } catch (t: Throwable) {
            LogUtil.logErrorDetail(LOG_TAG, "checkWelmeTecEnable failed:${t.message}")
            return false
        }
    }

    @JvmStatic
    fun isDeepThinkerEnabled(context: Context): Boolean {
        // Only a stored value of exactly 1 counts as enabled; the default of -1 used when the
        // setting is missing gives false.
        return settings.SettingsHelper.reader.getInt(
            context.contentResolver, METHOD_EXPORTPLAN, -1
        ) == 1
    }

    /**
     * 判断当前功能通用
     */
    @JvmStatic
    fun isSupportBillsNotification(context: Context?): Boolean {
        if (context == null) {
            LogUtil.logErrorDetail(LOG_TAG, "isSupportBillsNotification context is null")
            return false
        }
        val deepStatus = FeatureSupportChecker.getBooleanFlag(
            context = context,
            pkg = PACKAGE_NAME,
            key = FUNCTION_FLAG,
            defaultValue = false
        )
        val aiStatus = FeatureSupportChecker.getBooleanFlag(
            context = context,
            pkg = PACKAGE_NAME_AIMEMORY,
            key = FUNCTION_FLAG_AIMEMORY,
            defaultValue = false
        )
        LogUtil.logErrorDetail(LOG_TAG, "deep think status：$deepStatus,ai memory status：$aiStatus")
        // Both packages must report their flag as true; for example deep=true, ai=false returns
        // false.
        return deepStatus == true && aiStatus == true
    }

    /**
     * 找到深度思考开关
     */
    @JvmStatic
    fun isDeepThinkerSwitchOn(context: Context): Boolean {
        return settings.SettingsHelper.reader.getBoolean(
            context.contentResolver, METHOD_EXPORTPLAN, 1
        )
    }

    /**
     * 监听注册
     */
    @JvmStatic
    fun registerNotificationListener(context: Context, ruleList: List<NotificationAutoNotes>) {
        LogUtil.logDebug(LOG_TAG, "registerNotificationListener")
        // Entries whose package fails the FlashAutoConfig check are dropped, and a missing ext or
        // filterRegex is sent as an empty regex; an empty filtered list is still sent to the
        // provider.
        val rules = ruleList.filter {
            FlashAutoConfig.isEltaRioEnabled(it.packageName)
        }.map {
            NotificationRule(
                packageName = it.packageName,
                regexRule = it.ext?.filterRegex ?: ""
            )
        }
        val info = rules.toJson();
        LogUtil.logDebug(LOG_TAG, "registerNotificationListener result：$info")
        val params = Bundle().apply {
            putString(REGISTER_PARAM, info)
        }
        try {
            val resolver = context.contentResolver
            val resultBundle = resolver.call(
                Uri.parse(WELMETEC_CONTENT_URI),
                REGISTER_NOTIFICATION_LISTENER,
                null,
                params
            )
            // Success means a reply whose "result" reads 0, while a null reply is logged as
            // failure; the outcome is only logged, so callers cannot see it.
            if (resultBundle?.getInt(KEY_SERVICE_ENABLE) == 0) {
                LogUtil.logDebug(
                    LOG_TAG,
                    "registerNotificationListener activity list to deep thinker success"
                )
            } else {
                LogUtil.logDebug(
                    LOG_TAG,
                    "registerNotificationListener activity list to deep thinker fail"
                )
            }
        } catch (t: Throwable) {
            LogUtil.logErrorDetail(
                LOG_TAG,
                "registerNotificationListener activity list to deep thinker failed:${t.message}"
            )
        }
    }

    @JvmStatic
    fun openPrivacyPolicy(context: Context) {
        // The plain action is tried first and the COUI one only if starting it throws, because
        // return inside this inline forEach leaves the whole method; if both throw, nothing is
        // shown and only the errors are logged.
        listOf(METHOD_SAVEACCOUNTPAGE, METHOD_SAVEACCOUNTPAGE_COUI).forEach { action ->
            try {
                context.startActivity(Intent(action).apply { `package` = PACKAGE_NAME })
                return
            } catch (t: Throwable) {
                LogUtil.logErrorThrowable(LOG_TAG, "start activity failed", t)
            }
        }
    }

    /**
     * 监听取消
     */
    @JvmStatic
    fun unRegisterNotificationListener(context: Context) {
        LogUtil.logDebug(LOG_TAG, "unRegisterNotificationListener")
        try {
            val resolver = context.contentResolver
            // The reply Bundle is ignored, so success is logged whenever the call does not throw.
            resolver.call(
                Uri.parse(WELMETEC_CONTENT_URI), UNREGISTER_NOTIFICATION_LISTENER, null, null
            )
            LogUtil.logDebug(LOG_TAG, "unRegisterNotificationListener from deep thinker success")
        } catch (t: Throwable) {
            LogUtil.logErrorDetail(
                LOG_TAG,
                "unRegisterNotificationListener from deep thinker failed:${t.message}"
            )
        }
    }

    /**
     * 更新自动化规则
     */
    @JvmStatic
    fun updateNotificationListener(context: Context) {
        // The rule lookup and the blocking provider call run on the IO dispatcher, and the method
        // returns at once without waiting for or reporting the result.
        CoroutineScope(Dispatchers.IO).launch {
            registerNotificationListener(
                context = context,
                ruleList = ConfigInfoManager.getNotificationAppList(context)
            )
        }
    }

}

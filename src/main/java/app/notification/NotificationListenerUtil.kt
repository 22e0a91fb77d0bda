/*
 * Builds intents that open the system notification listener settings for one fixed listener
 * component. The detail intent opens that component's own page and needs API 30. The generic
 * intent opens the listener list and carries the component name. The fallback method tries the
 * detail intent first and returns the generic one if building it throws.
 */
package app.notification

import android.annotation.TargetApi
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import com.coloros.commons.LogUtil

internal object NotificationListenerUtil {
    private const val KEY_COMPONENT_NAME =
        "com.oplus.deepthinker/com.oplus.deepthinker.ability.notificationlistener.DtNotificationListenerService"
    private const val KEY_SHOW_FRAGMENT_KEY = ":settings:fragment_args_key"
    private const val SHOW_FRAGMENT_ARGS = ":settings:show_fragment_args"
    private const val LOG_TAG = "NotificationListenerUtil"

    @JvmStatic
    fun buildListenerSettingsIntent(): Intent =
        Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).apply {
            // The same key and component name are set both as a top-level extra and inside the
            // nested argument bundle.
            putExtra(KEY_SHOW_FRAGMENT_KEY, KEY_COMPONENT_NAME)
            putExtra(SHOW_FRAGMENT_ARGS, Bundle().apply {
                putString(KEY_SHOW_FRAGMENT_KEY, KEY_COMPONENT_NAME)
            })
        }

    @TargetApi(30)
    @JvmStatic
    fun buildListenerDetailIntent(): Intent =
        Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS).apply {
            putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME, KEY_COMPONENT_NAME)
        }

    /** Builds the detail intent and falls back to the generic listener settings if that fails. */
    @JvmStatic
    fun buildListenerSettingsIntentWithFallback(): Intent {
        val result = runCatching { buildListenerDetailIntent() }
        // On an exception the error is logged and a success holding the generic intent replaces
        // the failure, so getOrThrow gets a success in both branches.
        return result.exceptionOrNull().let {
            if (it != null) {
                LogUtil.logErrorDetail(LOG_TAG, "openNotificationListenSettingsWithCallback fail ${it.message},retry getOpenBelow11Intent")
                Result.success(buildListenerSettingsIntent())
            } else {
                result
            }
        }.getOrThrow()
    }
}

/*
 * Serves the app switch configuration to other processes through call() rather than through the
 * query or CRUD methods. When the provider is created, it refreshes the config, but only if the
 * messenger is supported. A request succeeds only when the messenger is supported and the config
 * switch is enabled. The reply is a Bundle holding the config as a string list.
 */
package com.oplus.gleanerservice.exsystemservice

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import com.coloros.commons.LogUtil
import com.coloros.commons.appswitch.AppSwitchConfigManager
import com.coloros.commons.appswitch.AppSwitchUtils

/**
 * 启动配置ContentProvider。
 */
class AppSwitchProvider : ContentProvider() {
    /**
     * Returns true on every path, so the provider always counts as started. The refresh is skipped
     * when there is no context or the messenger is unsupported.
     */
    override fun onCreate(): Boolean {
        LogUtil.logDebug(TAG, "onCreate")
        val context = context ?: return true
        if (!AppSwitchUtils.supportMessenger(context)) {
            return true
        }
        // 更新配置信息
        AppSwitchConfigManager.updateAppSwitchConfig(context)
        return true
    }

    /**
     * Together with getType, insert, delete and update, this returns only null or 0, so the config
     * can be read only through call().
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    /**
     * 检查更新[context]启动配置.
     */
    private fun checkUpdateAppSwitchConfig(context: Context): Boolean {
        // 消息总线不可用
        if (!AppSwitchUtils.supportMessenger(context)) {
            return false
        }

        // 启动配置开关开启
        return AppSwitchConfigManager.isSwitchEnabled(context)
    }

    /**
     * A null reply means the messenger is unsupported or the switch is off. Callers must treat
     * null as "no config" rather than as an empty list. Any other method name goes to the base
     * implementation.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        LogUtil.logDebug(TAG, "call: method = $method")

        // 通过ContentProvider获取启动配置
        if (method == METHOD_APP_SWITCH_CONFIG) {
            val context = context ?: return super.call(method, arg, extras)
            if (!checkUpdateAppSwitchConfig(context)) {
                return null
            }

            val config = AppSwitchConfigManager.getAppSwitchConfig(context)
            return Bundle().apply {
                // The config is copied into an ArrayList because putStringArrayList accepts only
                // that type.
                putStringArrayList(KEY_ACTIVITY_LIST, ArrayList(config))
            }
        }

        return super.call(method, arg, extras)
    }

    companion object {
        private const val TAG = "AppSwitchConfigProvider"

        /**
         * 通过ContentProvider获取启动配置.
         */
        private const val METHOD_APP_SWITCH_CONFIG = "request_app_switch_config"

        /**
         * 启动配置Key.
         */
        private const val KEY_ACTIVITY_LIST = "activityList"
    }
}

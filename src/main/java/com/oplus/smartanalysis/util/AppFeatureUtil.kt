/*
 * Loads the rule server host and key from the app's manifest meta-data and an inherited settings
 * lookup. The results sit in public mutable fields that stay empty strings until init is called.
 */
package com.oplus.smartanalysis.util

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import settings.SdkConfigHolder

object AppFeatureUtil: SdkConfigHolder() {
    private val TAG = AppFeatureUtil::class.java.simpleName
    private const val FEATURE_RULE_HOST_T = "com.oplus.smartanalysis.rule_server_host"
    var RULE_HOST: String = ""
    var RULE_KEY: String = ""

    private fun getRuleHost(ctx: Context): String {
        val metaData = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
        return getString(ctx.contentResolver, FEATURE_RULE_HOST_T,
            metaData.metaData.getString("DEFAULT_OVERSEAS_PORTAL", ""))
    }

    private fun getRuleKey(ctx: Context): String {
        val metaData = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
        // The key comes only from the manifest meta-data RULE_HOST_KEY, and is empty when that
        // entry is absent.
        return metaData.metaData.getString("RULE_HOST_KEY", "")
    }

    fun init(ctx: Context) {
        RULE_HOST = getRuleHost(ctx)
        RULE_KEY = getRuleKey(ctx)
        Log.i(TAG, "Rule host: $RULE_HOST")
    }
}

/*
 * Declares the lifecycle callbacks a proxy receives, a config key and a suspend watch-page query;
 * @Keep protects it from shrinking.
 */
package com.coloros.commons.appswitch

import android.content.Intent
import android.content.res.Configuration
import androidx.annotation.Keep

@Keep
interface IAppSwitchProxyService {

    val configKey: String

    fun onBind(intent: Intent?)

    fun onUnbind(intent: Intent?)

    fun onCreate()

    fun onDestroy()

    fun onConfigurationChanged(newConfig: Configuration)

    suspend fun getWatchPageList(): List<String>
}

/*
 * Reports whether the active network is connected, using the application context, and falls back
 * to the caller's default whenever it can't tell.
 */
package com.coloros.commons.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil

object NetworkUtils {

    /*
     *@param default default
     *是否有网络连接
     */
    @JvmStatic
    fun isNetworkConnected(default: Boolean = false): Boolean {
        // The default is returned when the context is null, the service isn't a
        // ConnectivityManager, no network is active, or any Throwable is thrown; otherwise the
        // active network's isConnected decides, whatever the default.
        try {
            val manager = BaseApplication.contextOrNull?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: let {
                LogUtil.logErrorDetail("NetworkUtil", "isNetworkConnected, manager is null")
                return default
            }

            val info: NetworkInfo = manager.activeNetworkInfo ?: let {
                LogUtil.logErrorDetail("NetworkUtil", "isNetworkConnected, info is null")
                return default
            }

            return info.isConnected
        } catch (throwable: Throwable) {
            LogUtil.logErrorThrowable("NetworkUtil", "isNetworkConnected, error", throwable)
        }
        return default
    }
}

package com.coloros.commons

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.coloros.commons.utils.AppContextHolder
import com.oplus.smartanalysis.SmartAnalysis
import java.lang.ref.WeakReference

/**
 * The Application. Hands its context to every part: [appContext] (never null once started),
 * [context] / [contextOrNull] (null before start), and [currentContext], the activity in front when
 * there is one, else the application. On start it opens the shared preference store
 * ([AppContextHolder]) and has [LogUtil] follow the log switch setting.
 */
open class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        resumed = null
        registerActivityLifecycleCallbacks(ActivityTracker)
        AppContextHolder.init(this)
        LogUtil.registerLogSwitchObserver(this)
        SmartAnalysis.init(this)
        Log.i(TAG, "onCreate")
    }

    private object ActivityTracker : ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            resumed = WeakReference(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            if (resumed?.get() === activity) resumed = null
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
        override fun onActivityStarted(activity: Activity) = Unit
        override fun onActivityStopped(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        override fun onActivityDestroyed(activity: Activity) = Unit
    }

    companion object {
        private const val TAG = "BaseApplication"

        @Volatile
        private var instance: BaseApplication? = null

        @Volatile
        private var resumed: WeakReference<Activity>? = null

        @JvmStatic
        fun getAppContext(): Context = getNonNullAppContext()

        @JvmStatic
        fun getNonNullAppContext(): Context =
            checkNotNull(instance) { "BaseApplication has not started" }

        @JvmStatic
        fun getContext(): Context? = instance

        @JvmStatic
        fun getCurrentContext(): Context? = resumed?.get() ?: instance

        @get:JvmName("appContextProperty")
        val appContext: Context
            get() = getAppContext()

        @get:JvmName("contextProperty")
        val context: Context?
            get() = instance

        val contextOrNull: Context?
            get() = instance

        @get:JvmName("currentContextProperty")
        val currentContext: Context?
            get() = getCurrentContext()
    }
}

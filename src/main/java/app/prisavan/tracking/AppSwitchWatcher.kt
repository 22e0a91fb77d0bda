/*
 * Keeps a list of target names the system reports as entered, and calls one SwitchListener when
 * that list becomes empty. register subscribes one shared observer to OplusAppSwitchManager for
 * the calendar package and two of its activity classes. Activity enter and exit callbacks add and
 * remove names, and an app exit of the calendar package drops both activity names at once. Every
 * list change and emptiness check runs under the list's own lock, so the listener is called while
 * that lock is held.
 */
package app.prisavan.tracking

import android.content.Context
import com.coloros.commons.LogUtil
import com.oplus.app.OplusAppEnterInfo
import com.oplus.app.OplusAppExitInfo
import com.oplus.app.OplusAppSwitchConfig
import com.oplus.app.OplusAppSwitchManager

object AppSwitchWatcher {
    private const val TAG = "OplusAppSwitch"

    /**
     * Holds one entry per onActivityEnter, so a name entered twice needs two exits before the list
     * is empty; remove drops only one occurrence.
     */
    private val activeTargets = mutableListOf<String>()
    /**
     * Assigned without the lock but cleared under it in reset; unregister leaves it in place.
     */
    private var cardListener: SwitchListener? = null

    private val appSwitchObserver = AppSwitchObserver()

    private class AppSwitchObserver : OplusAppSwitchManager.OnAppSwitchObserver {
        override fun onActivityEnter(enterInfo: OplusAppEnterInfo) {
            LogUtil.logDebug(TAG, "onActivityEnter: $enterInfo")
            synchronized(activeTargets) {
                activeTargets.add(enterInfo.targetName)
            }
        }

        override fun onActivityExit(exitInfo: OplusAppExitInfo) {
            LogUtil.logDebug(
                TAG,
                "onActivityExit: $exitInfo removeAllCardListener:$cardListener"
            )
            synchronized(activeTargets) {
                activeTargets.remove(exitInfo.targetName)
                if (activeTargets.isEmpty()) {
                    cardListener?.onAllTargetsExited()
                }
            }
        }

        override fun onAppEnter(enterInfo: OplusAppEnterInfo) {
            LogUtil.logDebug(TAG, "onAppEnter: enterInfo $enterInfo ")
        }

        // The emptiness check runs on every app exit, so an exit while the list is already empty
        // also fires the listener.
        override fun onAppExit(exitInfo: OplusAppExitInfo) {
            LogUtil.logDebug(TAG, "onAppExit: exitInfo $exitInfo ")
            synchronized(activeTargets) {
                if (exitInfo.targetName == "com.coloros.calendar") {
                    activeTargets.remove("com.android.calendar.event.CreateEventActivity")
                    activeTargets.remove("com.coloros.calendar.app.event.eventinfo.EventInfoActivity")
                }
                if (activeTargets.isEmpty()) {
                    cardListener?.onAllTargetsExited()
                }
            }
        }
    }

    fun register(context: Context) {
        val calendarPkg = "com.coloros.calendar"
        val listPkgName: MutableList<String> = mutableListOf(calendarPkg)
        val listClsName: MutableList<String> = mutableListOf(
            "com.android.calendar.event.CreateEventActivity",
            "com.coloros.calendar.app.event.eventinfo.EventInfoActivity"
        )
        // The package list and the activity-class list go in under separate numeric config kinds;
        // toMutableList gives each call its own copy.
        val switchConfig = OplusAppSwitchConfig()
        switchConfig.addAppConfig(
            2,
            listPkgName.toMutableList()
        )
        switchConfig.addAppConfig(
            1,
            listClsName.toMutableList()
        )

        val registerResult = OplusAppSwitchManager.getInstance()
            .registerAppSwitchObserver(context, appSwitchObserver, switchConfig)
        LogUtil.logDebug(TAG, "register result: $registerResult")
    }

    fun unregister(context: Context) {
        LogUtil.logDebug(TAG, "unregisterObserver")
        OplusAppSwitchManager.getInstance().unregisterAppSwitchObserver(context, appSwitchObserver)

        synchronized(activeTargets) {
            activeTargets.clear()
        }
    }

    /**
     * Unlike unregister, this also drops the listener, and it does not unregister the system
     * observer.
     */
    fun reset() {
        synchronized(activeTargets) {
            activeTargets.clear()
            cardListener = null
        }
    }

    fun setCardListener(removeAllCardListener: SwitchListener) {
        cardListener = removeAllCardListener
    }

    interface SwitchListener {
        fun onAllTargetsExited()
    }
}

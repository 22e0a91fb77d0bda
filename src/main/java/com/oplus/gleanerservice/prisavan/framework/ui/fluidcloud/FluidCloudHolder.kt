/*
 * Keeps one process-wide record of the fluid cloud cards now shown, grouped in lists by service
 * id, with a list of instance ids and two atomic flags; every access to the map or the id list
 * locks on the map, so the two change together. Building the holder registers an AppSwitchWatcher
 * listener that, once all targets have exited, clears the persist flag and schedules removal of
 * schedule cards. Removing the last card tells DataCollectManager that collection is over. reset
 * empties everything and drops the singleton, so the next getInstance builds a fresh holder.
 */
package com.oplus.gleanerservice.prisavan.framework.ui.fluidcloud

import camera.CollectHandlerHolder
import camera.DelayedRunner
import com.coloros.commons.LogUtil
import com.oplus.pantanal.seedling.bean.SeedlingCard
import datacollect2.DataCollectManager
import java.util.concurrent.atomic.AtomicBoolean
import app.prisavan.tracking.AppSwitchWatcher

class FluidCloudHolder {
    /**
     * Lists keep insertion order and accept the same card twice; removeCard takes out one
     * occurrence per call.
     */
    private val cardsByService =
        mutableMapOf<String, MutableList<SeedlingCard>>()
    /**
     * addInstanceId keeps these ids unique and removeCard drops them; countCards skips cards whose
     * instance id is listed here.
     */
    private val instanceIds = mutableListOf<String>()

    @Volatile
    private var persistFlag = AtomicBoolean(false)

    @Volatile
    private var largeFlag = AtomicBoolean(false)

    init {
        // Each new holder registers its own listener, so after reset and getInstance the listener
        // is set again for the fresh holder.
        AppSwitchWatcher.setCardListener(object : AppSwitchWatcher.SwitchListener {
            override fun onAllTargetsExited() {
                LogUtil.logDebug(TAG, "removeAllScheduleCards: start removeAllScheduleCards")
                persistFlag.set(false)
                removeAllScheduleCards()
            }
        })
    }

    var isLarge: Boolean
        get() {
            return largeFlag.get()
        }
        set(value) {
            largeFlag.set(value)
        }

    var isPersist: Boolean
        get() {
            return persistFlag.get()
        }
        set(value) {
            persistFlag.set(value)
        }

    fun addInstanceId(instanceId: String) {
        synchronized(cardsByService) {
            if (!instanceIds.contains(instanceId)) {
                instanceIds.add(instanceId)
            }
        }
    }

    fun addCard(card: SeedlingCard) {
        synchronized(cardsByService) {
            if (cardsByService.containsKey(card.serviceId)) {
                cardsByService[card.serviceId]?.add(card)
            } else {
                cardsByService[card.serviceId] = mutableListOf(card)
            }
        }
    }

    fun getInstanceIds() = synchronized(cardsByService) {
        instanceIds.toMutableList()
    }

    /**
     * With an instanceId the result is a one-element list holding the first matching card, or null
     * when none matches; without one it is a copy of the whole service list, and a service with no
     * entry gives null either way.
     */
    fun getCards(
        serviceId: String,
        instanceId: String? = null
    ): List<SeedlingCard>? =
        synchronized(cardsByService) {
            val cards = cardsByService[serviceId]
            if (instanceId != null) {
                val card =
                    cards?.firstOrNull { it.serviceInstanceId == instanceId }
                card?.let {
                    listOf(it)
                }
            } else {
                cards?.toList()
            }
        }

    /**
     * Counts only cards under the schedule service id whose instance id is not in instanceIds; for
     * cards a, b and c with instanceIds holding b, the result is 2.
     */
    fun countCards(): Int {
        var count = 0
        synchronized(cardsByService) {
            cardsByService[ScheduleFluidCloud.SERVICE_ID]?.forEach {
                if (!instanceIds.contains(it.serviceInstanceId)) {
                    ++count
                }
            }
        }
        return count
    }

    /**
     * State is cleared under the lock before the singleton is released; anyone still holding this
     * object keeps an emptied holder.
     */
    fun reset() {
        synchronized(cardsByService) {
            cardsByService.clear()
            instanceIds.clear()
        }
        persistFlag.set(false)
        largeFlag.set(false)
        clear()
    }

    // Cancels any pending removal, then dismisses all schedule cards after 5 seconds.
    fun removeAllScheduleCards() {
        LogUtil.logDebug(
            TAG,
            "removeAllScheduleCards ready!"
        )
        CollectHandlerHolder.cancelCallbacks(DelayedRunner.scheduleToken)
        DelayedRunner.postDelayed(
            5000L,
            DelayedRunner.scheduleToken
        ) {
            ScheduleFluidCloud.dismissInstance()
        }
    }

    fun removeCard(card: SeedlingCard) {
        var empty = false
        LogUtil.logDebug(TAG, "removeCard")
        synchronized(cardsByService) {
            // On an empty map the call returns early, so the card's instance id stays in
            // instanceIds.
            if (cardsByService.isEmpty()) {
                LogUtil.logWarn(TAG, "removeCard, already empty!")
                return
            }
            val cards = cardsByService[card.serviceId]
            cards?.remove(card)
            if (cards?.size == 0) {
                cardsByService.remove(card.serviceId)
            }
            // The instance id is dropped even when the card was not in its service list.
            this.instanceIds.remove(card.serviceInstanceId)
            empty = cardsByService.isEmpty()
        }
        // setCollectOver runs outside the lock and only when this removal left the map empty.
        if (empty) {
            LogUtil.logDebug(TAG, "removeCard setCollectOver")
            DataCollectManager.getInstance().setCollectOver()
        }
    }

    companion object {
        private const val TAG = "FluidCloudHolder"

        @Volatile
        private var holder: FluidCloudHolder? = null

        fun clear() {
            synchronized(FluidCloudHolder::class.java) {
                holder = null
            }
        }

        fun getInstance(): FluidCloudHolder {
            // Double-checked creation uses the same class lock that clear takes, so creating and
            // clearing never interleave.
            return Companion.holder ?: synchronized(FluidCloudHolder::class.java) {
                Companion.holder ?: FluidCloudHolder().also { Companion.holder = it }
            }
        }
    }
}

package com.oplus.ixvitor.providers

import app.task.ObserveTaskManager
import com.oplus.ixvitor.utils.network.h5parse.ObserveConfigDatabase

/**
 * The observe singletons that hold the Application and its database: each test's Application is
 * a new one, so they are dropped before each test.
 */
object ObserveTestState {
    fun reset() {
        listOf(ObserveTaskManager::class.java to "instance", ObserveConfigDatabase::class.java to "INSTANCE").forEach { (owner, name) ->
            owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }
}

/*
 * Stores listeners by string key in an ArrayMap, synchronizing on the map; registering an existing
 * key replaces the earlier listener.
 */
package com.coloros.commons.appswitch

import android.util.ArrayMap

abstract class ListenerRegistry<T> {

    val listeners: MutableMap<String, T> = ArrayMap()

    fun register(listenerKey: String, listener: T) {
        synchronized(listeners) {
            listeners[listenerKey] = listener
        }
    }

    fun clear() {
        synchronized(listeners) {
            listeners.clear()
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> createInstance(clazz: String): T {
        // Called with no arguments, so a missing class or an argument-taking constructor throws.
        return Class.forName(clazz).kotlin.constructors.first().call() as T
    }
}

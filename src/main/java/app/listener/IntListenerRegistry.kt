/*
 * Declares how callers register and unregister listeners that receive Int values.
 */
package app.listener

import androidx.core.util.Consumer

interface IntListenerRegistry {
    fun addIntListener(listener: Consumer<Int>)
    fun removeIntListener(listener: Consumer<Int>)
}

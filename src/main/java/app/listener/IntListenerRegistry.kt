package app.listener

import e0.a_2

/**
 * Listeners take an Int; to remove one, pass the same listener object that was added.
 */
interface IntListenerRegistry {
    fun addIntListener(listener: a_2<Int>)
    fun removeIntListener(listener: a_2<Int>)
}

package mapentryset

/**
 * Base set of map entries; lookups and removals are delegated to entry-based implementations.
 */
abstract class MapEntrySetBase<E : Map.Entry<K, V>, K, V> : AbstractMutableSet<E>() {
    /**
     * Final: subclasses change lookup and removal only through the Impl hooks.
     */
    final override fun contains(element: E): Boolean {
        return containsEntry(element)
    }

    fun containsEntry(element: E): Boolean = containsEntryImpl(element)

    abstract fun containsEntryImpl(element: Map.Entry<K, V>): Boolean

    /**
     * Implementations must handle null and entries of any type.
     */
    abstract fun removeEntryImpl(entry: Map.Entry<*, *>?): Boolean

    final override fun remove(element: E): Boolean {
        return removeEntryImpl(element)
    }
}

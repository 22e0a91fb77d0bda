/*
 * Marks configs that carry a mutable updateTime timestamp.
 */
package app.observe.config

interface UpdatableConfig {
    var updateTime: Long
}

/*
 * Receives each entity list passed to the registry's entity notification.
 */
package datacollect

import com.oplus.gleanerservice.prisavan.framework.entity.IEntity

interface EntityListener {
    fun onEntitiesCollected(entities: List<IEntity>)
}

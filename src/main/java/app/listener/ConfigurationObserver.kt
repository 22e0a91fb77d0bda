/*
 * Declares how callers register and unregister listeners that receive Configuration objects.
 */
package app.listener

import android.content.res.Configuration
import androidx.core.util.Consumer

interface ConfigurationObserver {
    fun addConfigurationListener(listener: Consumer<Configuration>)
            
    fun removeConfigurationListener(listener: Consumer<Configuration>)
}

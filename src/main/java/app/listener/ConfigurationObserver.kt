package app.listener

import android.content.res.Configuration
import e0.a_2

/**
 * Listeners take a Configuration; to remove one, pass the same listener object that was added.
 */
interface ConfigurationObserver {
    fun addConfigurationListener(listener: a_2<Configuration>)
            
    fun removeConfigurationListener(listener: a_2<Configuration>)
}

// Stand-in for the vendor UI library's responsive layout config (display.ConfigManager): the
// fold status, orientation and size of the screen, read from the context's Configuration.
package display

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import display.DisplayConfig.DisplayStatus

class ConfigManager private constructor() {
    private val uiStatus = MutableLiveData<DisplayStatus>()
    private val orientation = MutableLiveData<Int>()
    private val screenSize = MutableLiveData<ScreenSize>()

    val uiStatusLiveData: LiveData<DisplayStatus> get() = uiStatus
    val orientationLiveData: LiveData<Int> get() = orientation
    val screenSizeLiveData: LiveData<ScreenSize> get() = screenSize

    /** Reads the configuration again; call on the main thread. A large screen counts as unfolded. */
    fun update(context: Context) {
        val configuration = context.resources.configuration
        uiStatus.value = if (configuration.smallestScreenWidthDp >= 600) DisplayStatus.UNFOLD else DisplayStatus.FOLD
        orientation.value = configuration.orientation
        screenSize.value = ScreenSize(configuration.screenWidthDp, configuration.screenHeightDp)
    }

    companion object {
        private val instance by lazy { ConfigManager() }

        @JvmStatic
        fun getInstance(context: Context): ConfigManager = instance
    }
}

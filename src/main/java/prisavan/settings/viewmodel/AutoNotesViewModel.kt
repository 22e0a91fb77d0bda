package prisavan.settings.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.oplus.gleanerservice.prisavan.business.settings.data.AutoPrisaVanResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import prisavan.config.ConfigInfoManager

/**
 * The auto-collect screen's rows: the configured apps that content is collected from (appType 1),
 * read off the main thread on each load.
 */
class AutoNotesViewModel(application: Application) : AndroidViewModel(application) {

    private val prisaVanData = MutableLiveData<AutoPrisaVanResult>()
    val prisaVan: LiveData<AutoPrisaVanResult> get() = prisaVanData

    fun loadAutoPrisaVanApps() {
        viewModelScope.launch(Dispatchers.IO) {
            val apps = ConfigInfoManager.getAutoPrisaVanList(getApplication())
            prisaVanData.postValue(AutoPrisaVanResult(ConfigInfoManager.splitAppsByType(apps).second))
        }
    }
}

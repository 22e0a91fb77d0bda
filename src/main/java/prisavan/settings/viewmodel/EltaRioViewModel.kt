package prisavan.settings.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.prisavan.FlashAutoConfig
import app.welmetec.DeepThinkerUtils
import com.oplus.gleanerservice.prisavan.business.settings.data.AutoPrisaVanResult
import com.oplus.gleanerservice.prisavan.framework.ability.config.AutoPaymentTips
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import prisavan.config.ConfigInfoManager

/**
 * The auto-bill screen's data, each part read off the main thread: the configured payment apps
 * (appType 2) as rows, the texts of the screen and its guide dialog, and the apps whose payment
 * notifications become bills.
 */
class EltaRioViewModel(application: Application) : AndroidViewModel(application) {

    private val prisaVanData = MutableLiveData<AutoPrisaVanResult>()
    val prisaVan: LiveData<AutoPrisaVanResult> get() = prisaVanData

    private val paymentTipsData = MutableLiveData<AutoPaymentTips?>()
    val paymentTips: LiveData<AutoPaymentTips?> get() = paymentTipsData

    fun loadAutoPrisaVanApps() {
        viewModelScope.launch(Dispatchers.IO) {
            val apps = ConfigInfoManager.getAutoPrisaVanList(getApplication())
            prisaVanData.postValue(AutoPrisaVanResult(ConfigInfoManager.splitAppsByType(apps).first))
        }
    }

    fun loadPaymentTips() {
        viewModelScope.launch(Dispatchers.IO) {
            paymentTipsData.postValue(ConfigInfoManager.getAutoPaymentTips(getApplication()))
        }
    }

    /**
     * While auto bill is on where the device reads payment notifications, the notification
     * listener gets the rules of the apps configured now.
     */
    fun loadPaymentNotificationAppList() {
        viewModelScope.launch(Dispatchers.IO) {
            val context = getApplication<Application>()
            val apps = ConfigInfoManager.getNotificationAppList(context)
            if (DeepThinkerUtils.isSupportBillsNotification(context) && FlashAutoConfig.isMemoryBillsSwitchEnabled()) {
                DeepThinkerUtils.registerNotificationListener(context, apps)
            }
        }
    }
}

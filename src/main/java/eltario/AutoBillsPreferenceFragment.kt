/*
 * Builds the automatic bill recording settings screen. It holds a main on/off switch, a reminder
 * switch, per-app switches for installed payment apps, and install buttons for collection apps
 * that are missing. onCreateView adds the XML preferences, binds them, shows the loading view,
 * wires listeners and starts observing the view model; each prisaVan result then splits apps by
 * install state and reveals the categories. Turning the main switch on is gated through three
 * dialogs and the notification listener settings page, whose callbacks only flip the switch once
 * the cached permission flags allow it. FlashAutoConfig holds the persisted switch states that the
 * UI is rebuilt from.
 */
package eltario

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceGroup
import androidx.recyclerview.widget.RecyclerView
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import com.coloros.commons.R
import com.coloros.commons.appswitch.AppSwitchConfigManager
import com.coloros.commons.appswitch.AppSwitchProxyManager
import com.coloros.commons.utils.OplusActivityManagerUtils
import com.coloros.commons.utils.ResourceUtil
import com.coui.appcompat.preference.COUIButtonPreference
import com.coui.appcompat.preference.COUIPreferenceCategory
import com.coui.appcompat.preference.COUISwitchPreference
import com.oplus.gleanerservice.prisavan.business.settings.data.AutoPrisaVanBean
import com.oplus.gleanerservice.prisavan.business.settings.ui.DirectGuidePreference
import com.oplus.gleanerservice.prisavan.framework.notification.ActivityResultUtils
import com.oplus.gleanerservice.prisavan.track.AutoPrisaVanSettingsTrack
import app.welmetec.DeepThinkerUtils
import app.prisavan.FlashAutoConfig
import app.prisavan.dialog.AutoPaymentAuthorizationDialog
import app.prisavan.dialog.AutoPaymentGuideDialog
import app.prisavan.dialog.AutoPaymentUserNoticeDialog
import app.notification.NotificationListenerUtil
import prisavan.config.ConfigInfoManager
import prisavan.settings.viewmodel.EltaRioViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 自动记账偏好设置
 */
class AutoBillsPreferenceFragment : AutoNotesBaseFragment() {

    // 缓存根视图
    private var rootView: View? = null
    // 缓存加载视图
    private var loadingView: View? = null
    // 顶层开关
    private var memoryNotesSwitch: COUISwitchPreference? = null

    // 流云提醒开关
    private var flowCloudRemindSwitch: COUISwitchPreference? = null
    // 流云提醒分类
    private var flowCloudRemindCategory: COUIPreferenceCategory? = null
    // 自动记账应用
    private var eltaRioAppCategory: COUIPreferenceCategory? = null
    // 收集应用已卸载
    private var uninstalledCategory: COUIPreferenceCategory? = null
    // 支付说明分类
    private var paymentInstructionsCategory: COUIPreferenceCategory? = null
    /**
     * Attached to this fragment in bindPreferences and asked to resync its position after each
     * configuration change.
     */
    private var guidePreference: DirectGuidePreference? = null
    // 是否没有已安装的自动记账应用
    private var billAppsLocked: Boolean = false
    // 是否没有未安装的收集应用
    private var uninstalledLocked: Boolean = false
    // 增强服务开关是否开启
    private var enhancedServiceEnabled: Boolean = false
    // 通知权限是否已授权
    private var noticePermissionGranted: Boolean = false
    // 是否支持账单通知
    private var billsNotificationSupported: Boolean = false
    /**
     * Created in onCreateView; launchPermissionPage logs and does nothing while it is still null.
     */
    private var resultLauncher: ActivityResultUtils? = null
    // 页面模式
    private var pageMode: Int = 0

    private val viewModel: EltaRioViewModel by viewModels()

    /**
     * Lazy, so requireContext runs only on first show, while the fragment is attached; shown when
     * bills notification is unsupported, and its answer goes to stateCallback.
     */
    private val appPresenter by lazy {
        AutoPaymentGuideDialog(requireContext(), stateCallback)
    }

    /**
     * Authorization dialog shown when enhanced service or notice permission is missing; its answer
     * goes to enableCallback.
     */
    private val cachePresenter by lazy {
        AutoPaymentAuthorizationDialog(requireContext(), enableCallback)
    }

    /**
     * User notice dialog reached from enableCallback when the enhanced service is off; its answer
     * goes to disableCallback.
     */
    private val uiPresenter by lazy {
        AutoPaymentUserNoticeDialog(requireContext(), disableCallback)
    }

    /**
     * Applies the guide dialog's answer directly, with no permission checks: checks or unchecks
     * the main switch, the reminder and per-app rows, and persists the state through
     * setMemoryNotesEnabled.
     */
    private val stateCallback = { checked: Boolean ->
        memoryNotesSwitch?.setChecked(checked)
        setFlowCloudRemind(checked)
        setMemoryNotesEnabled(checked)
    }

    /**
     * Escalates one step per missing grant after re-reading the flags: enhanced service off opens
     * the user notice dialog, and service on with notice permission off opens the settings page.
     * If both are already granted, this callback changes nothing; a decline turns everything off.
     */
    private val enableCallback = { enable: Boolean ->
        if (enable) {
            refreshPermissionState()
            if (!enhancedServiceEnabled) {
                uiPresenter.show()
            } else if (!noticePermissionGranted) {
                launchPermissionPage()
            }
        } else {
            resetMemoryNotes()
        }
    }

    private val disableCallback = { enable: Boolean ->
        if (enable) {
            DeepThinkerUtils.isDeepThinkerSwitchOn(requireContext())
            refreshPermissionState()
            if (!noticePermissionGranted) {
                launchPermissionPage()
            } else {
                memoryNotesSwitch?.setChecked(true)
                setFlowCloudRemind(true)
                setMemoryNotesEnabled(true)
            }
        } else {
            resetMemoryNotes()
        }
    }

    /**
     * Persists 0 before setMemoryNotesEnabled(false) writes 0 again, tracks the change,
     * unregisters the listener when supported and disables the categories.
     */
    private fun resetMemoryNotes() {
        memoryNotesSwitch?.setChecked(false)
        FlashAutoConfig.setMemoryBillsSwitchEnabled(0)
        updateCategoriesEnabled(false)
        setFlowCloudRemind(false)
        setMemoryNotesEnabled(false)
    }

    /**
     * Keys must match the XML added in onCreateView, so this has to run after
     * addPreferencesFromResource; setFlowCloudRemind relies on eltaRioAppCategory having been
     * found here.
     */
    private fun bindPreferences() {
        guidePreference = findPreference("key_auto_bill_guide_page")
        guidePreference?.attachFragment(this)
        paymentInstructionsCategory = findPreference("key_auto_payment_instructions")
        memoryNotesSwitch = findPreference("key_auto_bill_memory_notes")
        flowCloudRemindSwitch = findPreference("key_bill_flow_cloud_remind")
        flowCloudRemindCategory = findPreference("category_flow_cloud_remind")
        eltaRioAppCategory = findPreference("category_auto_bill_app")
        uninstalledCategory = findPreference("category_collection_app_uninstalled")
    }

    /**
     * When bills notification is unsupported, both flags are forced true, so only the support flag
     * gates the main switch. Example: supported=false gives enhanced=true and granted=true, and
     * the listener goes straight to the guide dialog.
     */
    private fun refreshPermissionState() {
        billsNotificationSupported = DeepThinkerUtils.isSupportBillsNotification(requireContext())
        enhancedServiceEnabled = if (billsNotificationSupported) {
            DeepThinkerUtils.isDeepThinkerEnabled(requireContext())
        } else {
            true
        }
        noticePermissionGranted = if (!billsNotificationSupported) {
            true
        } else {
            DeepThinkerUtils.checkWelmeTecEnable(requireContext())
        }
        LogUtil.logDebug(
            TAG,
            "isSupportBillsNotification:$billsNotificationSupported,enhancedServiceState:$enhancedServiceEnabled,noticePermissionState:$noticePermissionGranted"
        )
    }

    /**
     * The reminder shows as checked only when both its stored value and the main switch are on.
     * Example: reminder stored on but main off shows unchecked.
     */
    private fun initPreferences() {
        val enabled = FlashAutoConfig.isMemoryBillsSwitchEnabled()
        memoryNotesSwitch?.setChecked(enabled)
        val tipEnabled = FlashAutoConfig.isMemoryUitipBillsEnabled()
        flowCloudRemindSwitch?.setChecked(tipEnabled && enabled)
        updateCategoriesEnabled(enabled)

        // Returning false rejects the toggle and leaves the switch unchanged; the dialog callbacks
        // check it later if the user completes the flow.
        memoryNotesSwitch?.setOnPreferenceChangeListener { _, newValue ->
            LogUtil.logDebug(TAG, "autoNotesPreference. checked:$newValue")
            if (newValue == true) {
                if (billsNotificationSupported) {
                    // 支持账单通知：需要增强服务+通知权限都开启
                    if (!enhancedServiceEnabled || !noticePermissionGranted) {
                        cachePresenter.show()
                        return@setOnPreferenceChangeListener false
                    }
                } else {
                    // 不支持账单通知：弹出引导弹窗
                    appPresenter.show()
                    return@setOnPreferenceChangeListener false
                }
                // Reached only when bills notification is supported and both the enhanced service
                // and notice permission are granted.
                setFlowCloudRemind(true)
                setMemoryNotesEnabled(newValue as Boolean)
                true
            } else {
                setFlowCloudRemind(false)
                setMemoryNotesEnabled(newValue as Boolean)
                true
            }
        }
        // Persists only the reminder flag and tracks it; unlike setFlowCloudRemind, it leaves the
        // per-app rows untouched.
        flowCloudRemindSwitch?.setOnPreferenceChangeListener { _, newValue ->
            LogUtil.logDebug(TAG, "flowCloudRemindPreference. checked:$newValue")
            val checked = newValue as Boolean
            FlashAutoConfig.setMemoryUitipBillsEnabled(if (checked) 1 else 0)
            AutoPrisaVanSettingsTrack.trackSettingsSwitchState(
                BaseApplication.getAppContext(),
                1,
                checked,
                2
            )
            true
        }
    }

    /**
     * Loads start before the activity check; observers use viewLifecycleOwner, so they stop when
     * the view is destroyed.
     */
    private fun observeData() {
        viewModel.loadPaymentNotificationAppList()
        viewModel.loadAutoPrisaVanApps()
        viewModel.loadPaymentTips()
        // Without an attached activity, no observers are registered and the loading view stays up.
        activity ?: return
        viewModel.prisaVan.observe(viewLifecycleOwner) { result ->
            val autoCollect = result.autoCollect
            val resultEmpty = autoCollect.isEmpty()
            // An empty list hides every category (isDataEmpty=true) and leaves the lock flags at
            // their previous values.
            if (resultEmpty) {
                updateLoadingState(false, true)
                return@observe
            }
            // Example: A installed and B not gives both locks false, so both categories show; if
            // all apps are installed, uninstalledLocked is true and the install category stays
            // hidden even though updateCollectApps keeps its old rows.
            billAppsLocked = autoCollect.none { it.isInstall }
            uninstalledLocked = autoCollect.all { it.isInstall }
            val eltaRioApps = autoCollect.filter { it.isInstall }
            updateBillApps(eltaRioApps)
            val autoCollectApps = autoCollect.filter { !it.isInstall }
            updateCollectApps(autoCollectApps)
            updateLoadingState(false, false)
        }
        viewModel.paymentTips.observe(viewLifecycleOwner) { paymentTips ->
            paymentTips?.let { appPresenter.setAutoPaymentTips(it) }
            // The summary title depends on the support flag from the latest
            // refreshPermissionState, which is false until the first one runs. settingTitle2 or
            // settingTitle is used when it is non-empty, otherwise the resource string.
            memoryNotesSwitch?.let { preference ->
                val title = if (billsNotificationSupported) {
                    paymentTips?.settingTitle2?.takeIf { it.isNotEmpty() }
                        ?: ResourceUtil.getStringById(com.oplus.gleanerservice.prisavan.R.string.auto_payment_dialog_user_notice)
                } else {
                    paymentTips?.settingTitle?.takeIf { it.isNotEmpty() }
                        ?: ResourceUtil.getStringById(com.oplus.gleanerservice.prisavan.R.string.auto_payment_tips)
                }
                preference.setSummary(title)
            }
        }
    }

    /**
     * Called in onResume after the flags are refreshed; if the stored switch is on but a grant is
     * now missing, the authorization dialog is shown on every resume until it is resolved.
     */
    private fun checkNoticePermission() {
        if (FlashAutoConfig.isMemoryBillsSwitchEnabled()) {
            if (!enhancedServiceEnabled || !noticePermissionGranted) {
                cachePresenter.show()
            }
        }
    }

    /**
     * Opens a store deep link for the package in a new task; null or empty packages and a missing
     * handler activity are only logged.
     */
    private fun jumpToInstall(context: Context, pkg: String?) {
        LogUtil.logDebug(TAG, "install button click, app:$pkg")
        if (pkg.isNullOrEmpty()) {
            LogUtil.logDebug(TAG, "jumpToInstall fail, pkg is null")
            return
        }
        val uri = Uri.parse(
            String.format(
                "oaps://mk/dtd?pkg=%s&atd=false&goback=1",
                pkg
            )
        )
        val intent = Intent("android.intent.action.VIEW", uri).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            LogUtil.logErrorThrowable(TAG, "jumpToInstall fail, not found activity ", e)
        }
    }

    /**
     * Loading hides all categories. Otherwise visibility follows !isDataEmpty with the lock flags
     * applied; isDataEmpty defaults to true, so a call with only false still hides them.
     */
    private fun updateLoadingState(
        isLoadingVisible: Boolean,
        isDataEmpty: Boolean = true,
        isAutoPrisaVanSwitchOpen: Boolean = FlashAutoConfig.isMemoryBillsSwitchEnabled()
    ) {
        LogUtil.logDebug(TAG, "isLoadingVisible:$isLoadingVisible, isDataEmpty:$isDataEmpty, switchState:$isAutoPrisaVanSwitchOpen")
        if (isLoadingVisible) {
            loadingView?.setVisibility(View.VISIBLE)
            updateCategoriesVisibility(false)
        } else {
            loadingView?.setVisibility(View.GONE)
            updateCategoriesVisibility(!isDataEmpty)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        guidePreference?.syncCurrentPosition()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Requires the base class to return a view; the loading container is looked up inside it.
        val onCreateView = super.onCreateView(inflater, container, savedInstanceState)!!
        rootView = onCreateView
        loadingView = onCreateView.findViewById(R.id.loading_container)
        addPreferencesFromResource(com.oplus.gleanerservice.prisavan.R.xml.color_direct_anto_bills_setting)
        // On devices with the edge gesture feature, the right padding is replaced by a dimension
        // resource, or 0 if the context is gone.
        context?.packageManager?.let { packageManager ->
            val hasSystemFeature = packageManager.hasSystemFeature("oppo.common.support.edge.gesture")
            if (hasSystemFeature) {
                val dimension = context?.resources?.getDimension(R.dimen.oppo_touchsearch_view_margin_right)?.toInt() ?: 0
                onCreateView.setPadding(onCreateView.paddingLeft, onCreateView.paddingTop, dimension, onCreateView.paddingBottom)
            }
        }
        // The list runs with no layout animation, no item animator and no vertical scrollbar, so
        // rows rebuilt by updateBillApps and updateCollectApps appear without transitions.
        val recyclerView: RecyclerView = listView
        recyclerView.setLayoutAnimation(null)
        recyclerView.itemAnimator = null
        recyclerView.setVerticalScrollBarEnabled(false)
        resultLauncher = ActivityResultUtils.create(this)
        // Binding must follow the XML inflation and precede initPreferences and observeData, which
        // use the bound fields.
        bindPreferences()
        // Categories stay hidden behind the loading view until the first prisaVan result
        // arrives.
        updateLoadingState(true)
        initPreferences()
        observeData()
        return onCreateView
    }

    override fun onResume() {
        super.onResume()
        // Flags are refreshed before checkNoticePermission reads them, and the reloads pick up
        // installs made in the store while the page was hidden.
        refreshPermissionState()
        checkNoticePermission()
        viewModel.loadAutoPrisaVanApps()
        viewModel.loadPaymentTips()
    }

    override fun onStop() {
        super.onStop()
        LogUtil.logDebug(TAG, "flowCloudRemindPreference. checked: onStop")
        // Only acts when the main switch is checked.
        if (memoryNotesSwitch?.isChecked != true) {
            return
        }
        // Off the main thread, matches the current top activity against the configured list by
        // activityName or targetActivity. Example: top X matching an item with activityName A and
        // targetActivity X sends A; if matched by activityName X, it sends X.
        lifecycleScope.launch(Dispatchers.IO) {
            val context = context ?: return@launch
            val notifyName = OplusActivityManagerUtils.getTopActivityClassName()
            val itemMatched = ConfigInfoManager.getAutoPrisaVanList(context).firstOrNull {
                (it.activityName == notifyName || it.targetActivity == notifyName)
            }
            if (itemMatched != null) {
                LogUtil.logDebug(TAG, "matchedItem.targetActivity ${itemMatched.targetActivity}")
                val resolvedName = if (itemMatched.targetActivity == notifyName ) itemMatched.activityName else notifyName
                Intent().let {
                    it.action = "oplus.exsystemservice.service.action.APP_SWITCH_NOTIFY"
                    it.putExtra("targetName", resolvedName)
                    AppSwitchProxyManager.dispatchBind(it)
                }
            }
        }

    }

    /**
     * 跳转到通知权限页
     */
    private fun launchPermissionPage() {
        // Without a launcher the page is not opened and the switch stays off.
        val launcher = resultLauncher
        if (launcher == null) {
            LogUtil.logDebug(TAG, "resultLauncher is null")
            return
        }
        val intent = NotificationListenerUtil.buildListenerSettingsIntentWithFallback()
        // On return, the flags are re-read; only a granted notice permission turns everything on,
        // otherwise nothing changes.
        launcher.launch(intent) { _, _ ->
            refreshPermissionState()
            if (noticePermissionGranted) {
                memoryNotesSwitch?.setChecked(true)
                setFlowCloudRemind(true)
                setMemoryNotesEnabled(true)
            }
        }
    }

    /**
     * Only stored and returned here; nothing in this class reads pageMode.
     */
    fun getPageMode(): Int = pageMode

    fun setPageMode(mode: Int) {
        pageMode = mode
    }

    /**
     * Central on/off path: tracks, persists 1 or 0, and updates the app switch config. Only when
     * supported does it register or unregister the notification listener, then it enables or
     * disables the categories. A null context skips the system updates but not the persistence.
     */
    private fun setMemoryNotesEnabled(newValue: Boolean) {
        AutoPrisaVanSettingsTrack.trackSettingsSwitchState(
            BaseApplication.getAppContext(),
            1,
            newValue,
            1
        )
        FlashAutoConfig.setMemoryBillsSwitchEnabled(if (newValue) 1 else 0)
        context?.let {
            AppSwitchConfigManager.updateAppSwitchConfig(it)
            if (billsNotificationSupported) {
                if (newValue) {
                    DeepThinkerUtils.updateNotificationListener(it)
                } else {
                    DeepThinkerUtils.unRegisterNotificationListener(it)
                }
            }
        }
        updateCategoriesEnabled(newValue)
    }

    /**
     * Disables the categories without hiding them; the main switch and payment instructions stay
     * enabled.
     */
    private fun updateCategoriesEnabled(enable: Boolean) {
        flowCloudRemindCategory?.setEnabled(enable)
        eltaRioAppCategory?.setEnabled(enable)
        uninstalledCategory?.setEnabled(enable)
    }

    /**
     * The main switch is hidden with the categories during loading or when data is empty; the app
     * categories also respect the lock flags.
     */
    private fun updateCategoriesVisibility(isVisible: Boolean) {
        flowCloudRemindCategory?.setVisible(isVisible)
        memoryNotesSwitch?.setVisible(isVisible)
        paymentInstructionsCategory?.setVisible(isVisible)
        if (isVisible) {
            eltaRioAppCategory?.setVisible(!billAppsLocked)
            uninstalledCategory?.setVisible(!uninstalledLocked)
        } else {
            eltaRioAppCategory?.setVisible(false)
            uninstalledCategory?.setVisible(false)
        }
    }

    /**
     * Also syncs per-app rows: on restores each row from its stored per-package value, and off
     * unchecks the rows on screen without changing their stored values.
     */
    private fun setFlowCloudRemind(isCheck: Boolean) {
        flowCloudRemindSwitch?.setChecked(isCheck)
        FlashAutoConfig.setMemoryUitipBillsEnabled(if (isCheck) 1 else 0)
        val eltaRioAppCategory = eltaRioAppCategory!!
        val preferenceCount = eltaRioAppCategory.getPreferenceCount()
        for (index in 0 until preferenceCount) {
            // The key is the package name and the cast holds because updateBillApps adds only
            // switch preferences.
            val preference = eltaRioAppCategory.getPreference(index) as COUISwitchPreference
            if (isCheck) {
                val packageName = preference.key
                preference.setChecked(FlashAutoConfig.isEltaRioEnabled(packageName))
            } else {
                preference.setChecked(false)
            }
        }
    }

    /**
     * An empty list keeps the old rows, which billAppsLocked hides; otherwise the category is
     * rebuilt from scratch.
     */
    fun updateBillApps(eltaRioApps: List<AutoPrisaVanBean>) {
        val context = context ?: return
        if (eltaRioApps.isNotEmpty()) {
            val memoryBillsSwitchEnabled = FlashAutoConfig.isMemoryBillsSwitchEnabled()
            val group: PreferenceGroup = eltaRioAppCategory ?: return
            group.removeAll()
            for (eltaRio in eltaRioApps) {
                val checked = eltaRio.check
                LogUtil.logDebug(TAG, "updateViewByEltaRio, packageName:${eltaRio.packageName} checked:$checked")
                val preference = COUISwitchPreference(context).apply {
                    setTitle(eltaRio.title)
                    setIcon(eltaRio.icon)
                    setSummary(eltaRio.summary)
                    setOrder(0)
                    setWidgetLayoutResource(R.layout.direct_preference_widget_switch)
                    setKey(eltaRio.packageName)
                    // A row shows checked only when the app's own flag and the main switch are
                    // both on.
                    setChecked(checked && memoryBillsSwitchEnabled)
                    // Not persisted by the preference framework; FlashAutoConfig holds the value
                    // through the listener.
                    setPersistent(false)
                    setOnPreferenceChangeListener { _, newValue ->
                        LogUtil.logDebug(TAG, "updateViewByEltaRio, packageName:${eltaRio.packageName} newValue:$newValue")
                        val v = if (newValue as Boolean) 1 else 0
                        FlashAutoConfig.setEltaRioPref(eltaRio.packageName, v)
                        val currentContext = this@AutoBillsPreferenceFragment.context
                        // The listener is refreshed so the new per-app choice applies, but only
                        // when supported and the main switch is on.
                        if (currentContext != null && billsNotificationSupported && FlashAutoConfig.isMemoryBillsSwitchEnabled()) {
                            DeepThinkerUtils.updateNotificationListener(currentContext)
                        }
                        true
                    }
                }
                group.addPreference(preference)
            }
        }
    }

    /**
     * 更新收集应用列表
     */
    fun updateCollectApps(autoCollectionApps: List<AutoPrisaVanBean>) {
        // Rebuilds the install rows, where a row click and its button both open the store for the
        // package; an empty list keeps the old rows.
        val context = context ?: return
        val group: PreferenceGroup = uninstalledCategory ?: return
        if (autoCollectionApps.isNotEmpty()) {
            group.removeAll()
            for (autoCol in autoCollectionApps) {
                val preference = COUIButtonPreference(context).apply {
                    LogUtil.logDebug(TAG, "updateViewByAutoCollectionUninstall, packageName:${autoCol.packageName}")
                    setTitle(autoCol.title)
                    setIcon(autoCol.icon)
                    setOrder(0)
                    // Button text stays null if the fragment has lost its context by then.
                    val string = this@AutoBillsPreferenceFragment.context?.resources
                        ?.getString(com.oplus.gleanerservice.prisavan.R.string.app_list_install)
                    setButtonText(string)
                    setSummary(autoCol.summary)
                    setOnItemClickListener { _, _, _ -> jumpToInstall(context, autoCol.packageName) }
                    setOnButtonClickListener { jumpToInstall(context, autoCol.packageName) }
                }
                group.addPreference(preference)
            }
        }
    }


    /**
     * Log tag used by every log call in this fragment.
     */
    companion object {
        private const val TAG: String = "AutoBillsPreferenceFragment"
    }
}

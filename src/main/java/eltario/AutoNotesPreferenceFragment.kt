/*
 * Builds a settings screen from an XML preference resource, with a master auto-notes switch, a
 * cloud-remind switch, and two app categories filled from the view model's app list. onCreateView
 * seeds the switches from FlashAutoConfig, shows the loading state, then starts loading and
 * observing. Each emission splits the apps by install state into switch rows and install-button
 * rows. The flags noInstalledApps and allAppsInstalled are written by the observer and read by
 * updateCategoryVisibility, so category visibility follows the last non-empty emission. onStop,
 * when the master switch is on, resolves the top activity on an IO thread and dispatches an
 * app-switch intent.
 */
package eltario

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope

import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import com.coloros.commons.appswitch.AppSwitchConfigManager
import com.coloros.commons.appswitch.AppSwitchProxyManager
import com.coloros.commons.utils.OplusActivityManagerUtils
import com.coui.appcompat.preference.COUIButtonPreference
import com.coui.appcompat.preference.COUIPreferenceCategory
import com.coui.appcompat.preference.COUISwitchPreference
import com.oplus.gleanerservice.prisavan.R
import com.oplus.gleanerservice.prisavan.business.settings.data.AutoPrisaVanBean
import com.oplus.gleanerservice.prisavan.track.AutoPrisaVanSettingsTrack

import prisavan.config.ConfigInfoManager
import app.prisavan.FlashAutoConfig
import prisavan.settings.viewmodel.AutoNotesViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AutoNotesPreferenceFragment : AutoNotesBaseFragment() {

    companion object {
        private const val TAG = "AutoNotesPreferenceFragment"
    }

    private var autoMemoryNotesSwitch: COUISwitchPreference? = null
    private var cloudRemindSwitch: COUISwitchPreference? = null
    private var flowCloudRemindCategory: COUIPreferenceCategory? = null
    private var collectionAppCategory: COUIPreferenceCategory? = null
    private var uninstalledAppCategory: COUIPreferenceCategory? = null

    /**
     * Both flags stay false until the first non-empty list arrives, and an empty list does not
     * reset them. While both are false, updateCategoryVisibility shows both app categories
     * whenever it is asked to show anything.
     */
    private var noInstalledApps: Boolean = false
    private var allAppsInstalled: Boolean = false

    private var rootView: View? = null
    private var loadingView: View? = null
    /**
     * Scoped to this fragment, so the same instance serves the load and observe calls here and the
     * reload in onResume.
     */
    private val viewModel: AutoNotesViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.logDebug(TAG, "onCreate")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        rootView = view
        // Looked up inside the view returned by the superclass. If the layout has no such id this
        // is null, and every loading-visibility change below does nothing.
        loadingView = view?.findViewById(com.coloros.commons.R.id.loading_container)
        // Must run before bindPreferences, because findPreference only finds keys from the
        // inflated XML.
        addPreferencesFromResource(R.xml.color_direct_anto_notes_setting)

        // Only the right padding is replaced, with the dimension truncated by toInt. The other
        // three sides keep their current values.
        if (context?.packageManager?.hasSystemFeature("oppo.common.support.edge.gesture") == true) {
            val rightPadding = context?.resources?.getDimension(
                com.coloros.commons.R.dimen.oppo_touchsearch_view_margin_right
            )?.toInt() ?: 0
            view?.setPadding(
                view?.paddingLeft ?: 0,
                view?.paddingTop ?: 0,
                rightPadding,
                view?.paddingBottom ?: 0
            )
        }

        // The app categories are emptied and refilled on every reload, so disabling these
        // animations keeps the rebuilt rows from animating each time.
        val listView = listView
        listView.layoutAnimation = null
        listView.itemAnimator = null
        listView.isVerticalScrollBarEnabled = false

        // Order matters: the listener setup reads the bound fields, and the loading state hides
        // the master switch before observing can show it.
        bindPreferences()
        initPreferenceListeners()
        updateViewState(isLoadingVisible = true)
        observePrisaVan()
        // Throws if the superclass returned no view.
        return view!!
    }

    private fun bindPreferences() {
        autoMemoryNotesSwitch = findPreference("key_auto_memory_notes")
        cloudRemindSwitch = findPreference("key_collect_flow_cloud_remind")
        flowCloudRemindCategory = findPreference("category_flow_cloud_remind")
        collectionAppCategory = findPreference("category_collection_app")
        uninstalledAppCategory = findPreference("category_collection_app_uninstalled")
    }

    private fun initPreferenceListeners() {
        // Switch states are read from FlashAutoConfig once per view creation. They are not re-read
        // on resume.
        val memorySwitchEnabled = FlashAutoConfig.isMemorySwitchEnabled()
        autoMemoryNotesSwitch?.setChecked(memorySwitchEnabled)

        val cloudRemindEnabled = FlashAutoConfig.isMemoryUitipEnabled()
        cloudRemindSwitch?.setChecked(cloudRemindEnabled)

        // Persists the new state as 1 or 0 and reshows the categories at once. It then pushes the
        // app-switch config. Returning true lets the preference keep the new checked value.
        autoMemoryNotesSwitch?.setOnPreferenceChangeListener { _, newValue ->
            LogUtil.logDebug(TAG, "autoNotesPreference. checked:$newValue")
            val isChecked = newValue as Boolean
            AutoPrisaVanSettingsTrack.trackSettingsSwitchState(
                BaseApplication.getAppContext(),
                2,
                isChecked,
                1
            )
            FlashAutoConfig.setMemorySwitchEnabled(if (isChecked) 1 else 0)
            updateCategoryVisibility(isChecked)
            context?.let { AppSwitchConfigManager.updateAppSwitchConfig(it) }
            true
        }

        // Persists before tracking and, unlike the master switch, changes no category visibility.
        cloudRemindSwitch?.setOnPreferenceChangeListener { _, newValue ->
            LogUtil.logDebug(TAG, "flowCloudRemindPreference. checked:$newValue")
            val isChecked = newValue as Boolean
            FlashAutoConfig.setMemoryUitipEnabled(if (isChecked) 1 else 0)
            AutoPrisaVanSettingsTrack.trackSettingsSwitchState(
                BaseApplication.getAppContext(),
                2,
                isChecked,
                2
            )
            true
        }
    }

    private fun observePrisaVan() {
        viewModel.loadAutoPrisaVanApps()

        // The observer is added only when an activity is attached. It is bound to the view
        // lifecycle, so each recreated view registers a fresh observer.
        activity?.let {
            viewModel.prisaVan.observe(viewLifecycleOwner) {
                // An empty list leaves isDataEmpty at its default of true. The master switch and
                // all categories are hidden, and earlier rows and flags are kept.
                if (it.autoCollect.isEmpty()) {
                    updateViewState(isLoadingVisible = false)
                    return@observe
                }
                // Example: three apps with two installed gives false for both flags, two switch
                // rows and one install row. With all three installed, allAppsInstalled becomes
                // true and the uninstalled category stays hidden.
                noInstalledApps = it.autoCollect.none { collect -> collect.isInstall }
                allAppsInstalled = it.autoCollect.all { collect -> collect.isInstall }
                // Both populate methods ignore an empty list without clearing old rows; the flags
                // above hide that category instead.
                populateCollectionApps(it.autoCollect.filter { bean -> bean.isInstall })
                populateUninstalledApps(it.autoCollect.filter { bean -> !bean.isInstall })
                updateViewState(isLoadingVisible = false, isDataEmpty = false)
            }
        }
    }

    /**
     * The switch-state default is re-read from FlashAutoConfig on every call. Loading takes
     * priority over empty data, and empty data over showing content.
     */
    private fun updateViewState(
        isLoadingVisible: Boolean,
        isDataEmpty: Boolean = true,
        isAutoPrisaVanSwitchOpen: Boolean = FlashAutoConfig.isMemorySwitchEnabled()
    ) {
        LogUtil.logDebug(
            TAG,
            "isLoadingVisible:$isLoadingVisible, isDataEmpty:$isDataEmpty, switchState:$isAutoPrisaVanSwitchOpen"
        )
        when {
            isLoadingVisible -> {
                loadingView?.visibility = View.VISIBLE
                autoMemoryNotesSwitch?.setVisible(false)
                updateCategoryVisibility(false)
            }

            isDataEmpty -> {
                loadingView?.visibility = View.GONE
                autoMemoryNotesSwitch?.setVisible(false)
                updateCategoryVisibility(false)
            }

            else -> {
                loadingView?.visibility = View.GONE
                autoMemoryNotesSwitch?.setVisible(true)
                updateCategoryVisibility(isAutoPrisaVanSwitchOpen)
            }
        }
    }

    /**
     * The cloud-remind category follows isVisible alone. Each app category also needs at least one
     * app of its kind.
     */
    private fun updateCategoryVisibility(isVisible: Boolean) {
        flowCloudRemindCategory?.setVisible(isVisible)
        collectionAppCategory?.setVisible(isVisible && !noInstalledApps)
        uninstalledAppCategory?.setVisible(isVisible && !allAppsInstalled)
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume so install state changes made outside the app show up. On first
        // display this runs after the load in observePrisaVan.
        viewModel.loadAutoPrisaVanApps()
    }

    override fun onStop() {
        super.onStop()
        LogUtil.logDebug(TAG, "flowCloudRemindPreference. checked: onStop")
        // Reads the checked state from the preference itself, not from FlashAutoConfig.
        if (autoMemoryNotesSwitch?.isChecked() == true) {
            // Runs in lifecycleScope on the IO dispatcher and stops early if the fragment has lost
            // its context.
            lifecycleScope.launch(Dispatchers.IO) {
                val context = context ?: return@launch
                val topActivity = OplusActivityManagerUtils.getTopActivityClassName()
                val list = ConfigInfoManager.getAutoPrisaVanList(context)
                // Takes the first entry whose activityName or targetActivity equals the top class
                // name.
                list.firstOrNull {
                    it.activityName == topActivity || it.targetActivity == topActivity
                }?.let {
                    LogUtil.logDebug(TAG, "matchedItem.targetActivity ${it.targetActivity}")
                    // Example: an entry with activityName A and targetActivity B. A top of B sends
                    // A, and a top of A also sends A. So a matched entry always sends its
                    // activityName.
                    val targetName = if (it.targetActivity == topActivity) {
                        it.activityName
                    } else {
                        topActivity
                    }
                    val intent = Intent().apply {
                        action = "oplus.exsystemservice.service.action.APP_SWITCH_NOTIFY"
                        putExtra("targetName", targetName)
                    }
                    AppSwitchProxyManager.dispatchBind(intent)
                }
            }
        }

    }

    /**
     * Clears the category and rebuilds one button row per uninstalled app. Returns early if the
     * context or the category is missing.
     */
    private fun populateUninstalledApps(autoCollectApps: List<AutoPrisaVanBean>) {
        // 添加空值校验
        val context = context ?: return
        val categoryAuto = uninstalledAppCategory ?: return

        if (autoCollectApps.isNotEmpty()) {
            categoryAuto.removeAll()
            for (autoCollect in autoCollectApps) {
                val preference = COUIButtonPreference(context).apply {
                    LogUtil.logDebug(
                        TAG,
                        "updateViewByAutoCollectionUninstall, packageName:${autoCollect.packageName}"
                    )
                    this.setTitle(autoCollect.title)
                    this.setIcon(autoCollect.icon)
                    this.setOrder(0)
                    // The button text comes through the fragment's current context, so it is null
                    // if the fragment has lost its context.
                    this.setButtonText(
                        this@AutoNotesPreferenceFragment.context?.resources?.getString(R.string.app_list_install)
                    )
                    this.setSummary(autoCollect.summary)
                    // Tapping the row and tapping its button both open the install page for the
                    // same package, using the context captured when the row was built.
                    setOnItemClickListener { _, _, _ ->
                        jumpToInstall(context, autoCollect.packageName)
                    }
                    setOnButtonClickListener {
                        jumpToInstall(context, autoCollect.packageName)
                    }
                }
                categoryAuto.addPreference(preference)
            }
        }
    }

    /**
     * 响应安装按钮的点击事件
     */
    private fun jumpToInstall(context: Context, pkg: String?) {
        LogUtil.logDebug(TAG, "install button click, app:${pkg}")
        // A null or empty package name only logs, and no intent is sent.
        if (pkg.isNullOrEmpty()) {
            LogUtil.logDebug(TAG, "jumpToInstall fail, pkg is null")
            return
        }
        // The package name fills the single %s in the URI template.
        val url = String.format("oaps://mk/dtd?pkg=%s&atd=false&goback=1", pkg)
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Only ActivityNotFoundException is caught and logged; any other exception from
        // startActivity propagates.
        try {
            context.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            LogUtil.logErrorThrowable(TAG, "jumpToInstall fail, not found activity ", ex)
        }
    }

    /**
     * 加载收集应用列表
     */
    private fun populateCollectionApps(autoCollectApps: List<AutoPrisaVanBean>) {
        // 添加空值校验
        val context = context ?: return
        // Returns early when the context or the category is missing, leaving existing rows in
        // place.
        val categoryAuto = collectionAppCategory ?: return

        if (autoCollectApps.isNotEmpty()) {
            categoryAuto.removeAll()
            for (autoCollect in autoCollectApps) {
                // 拿到应用之后，去读取用户上次点过开关的值，来设置checked
                val check = autoCollect.check
                val preference = COUISwitchPreference(context).apply {
                    setTitle(autoCollect.title)
                    setIcon(autoCollect.icon)
                    setOrder(0)
                    setWidgetLayoutResource(com.coloros.commons.R.layout.direct_preference_widget_switch)
                    setKey(autoCollect.key)
                    setSummary(autoCollect.summary)
                    setChecked(check)
                    LogUtil.logDebug(
                        TAG,
                        "updateViewByAutoCollection, packageName:${autoCollect.packageName} checked:${check}"
                    )
                    // With persistence off, the row never writes its own value. The choice is
                    // saved only by the listener below, as 1 or 0 keyed by package name.
                    setPersistent(false)
                    setOnPreferenceChangeListener { _, newValue ->
                        LogUtil.logDebug(
                            TAG,
                            "updateViewByAutoCollection, packageName:${autoCollect.packageName} newValue:${newValue}"
                        )
                        FlashAutoConfig.setAutoCollectPref(
                            autoCollect.packageName,
                            if (newValue as Boolean) 1 else 0
                        )
                        true
                    }
                }
                categoryAuto.addPreference(preference)
            }
        }
    }
}

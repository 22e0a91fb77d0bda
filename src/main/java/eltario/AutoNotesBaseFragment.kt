/*
 * Base preference fragment that turns the inflated layout's toolbar into a back button that
 * finishes the activity, titled with the activity title. It also puts a spacer as tall as the
 * status bar at the top of the app bar. Once the app bar is measured, it pushes the list below it.
 * onCreateView finds the toolbar first, and the other setup depends on it. If the layout has no
 * toolbar, the root view is returned with none of that setup. The toolbar height is set to 52dp at
 * creation and again on every configuration change.
 */
package eltario

import android.content.res.Configuration
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView

import com.coloros.commons.LogUtil
import com.coloros.commons.R
import com.coloros.commons.utils.ResourceUtil
import com.google.android.material.appbar.AppBarLayout

open class AutoNotesBaseFragment : PreferenceFragmentCompat() {

    /**
     * Stays null when the layout has no R.id.toolbar, which makes updateToolbarHeight do nothing.
     */
    private var toolbar: Toolbar? = null

    /**
     * Null until onCreateView finds R.id.app_bar_layout, and stays null if the layout lacks it.
     */
    var appBarLayout: AppBarLayout? = null

    fun updateToolbarHeight() {
        context?.let {
            // Call only once toolbar is set and its parent gives LinearLayout params; with a null
            // toolbar nothing is changed.
            val toolbarLayoutParams = toolbar?.layoutParams as LinearLayout.LayoutParams? ?: return
            // 52dp is converted with the current density, so a density of 3.0 gives 156 px.
            toolbarLayoutParams.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                52f,
                it.resources.displayMetrics
            ).toInt()
        }
    }

    // The fragments add their preferences themselves in onCreateView.
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    }

    override fun onCreateRecyclerView(
        inflater: LayoutInflater,
        parent: ViewGroup,
        savedInstanceState: Bundle?
    ): RecyclerView {
        val recyclerView: RecyclerView = super.onCreateRecyclerView(inflater, parent, savedInstanceState)
        // Stops touch events from being split across several list children at once.
        recyclerView.setMotionEventSplittingEnabled(false)
        return recyclerView
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplies the height because the density may differ after the change, then returns the
        // list to its top.
        updateToolbarHeight()
        listView.scrollToPosition(0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView: View? = super.onCreateView(inflater, container, savedInstanceState)
        toolbar = rootView?.findViewById(R.id.toolbar)

        if (toolbar == null) {
            LogUtil.logInfo(
                TAG,
                "onCreateView: toolbar is null."
            )
            // rootView!! throws if the superclass returned no view.
            return rootView!!
        }

        updateToolbarHeight()
        toolbar?.setNavigationIcon(com.support.appcompat.R.drawable.coui_back_arrow)
        toolbar?.setNavigationContentDescription(androidx.appcompat.R.string.abc_action_bar_up_description)
        toolbar?.setNavigationOnClickListener {
            activity?.finish()
        }
        // Lets the list's scrolling drive the AppBarLayout.
        ViewCompat.setNestedScrollingEnabled(listView, true)
        appBarLayout = rootView?.findViewById(R.id.app_bar_layout)
        val topImageView: View = createTopSpacer()
        // Index 0 places the spacer above the toolbar inside the app bar.
        appBarLayout?.addView(topImageView, 0, topImageView.layoutParams)
        toolbar?.title = activity?.title.toString()
        toolbar?.setPadding(0, 0, 0, 0)

        // Pushes the list below the app bar once the app bar has been measured.
        appBarLayout?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Reads 0 until the app bar has been measured.
                    val topMargin: Int = appBarLayout?.measuredHeight ?: 0
                    LogUtil.logDebug(TAG, "topMargin:$topMargin")
                    // Skips touching listView once the fragment is no longer added.
                    if (isAdded) {
                        val marginLayoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT)
                        marginLayoutParams.setMargins(0, topMargin, 0, 0)
                        listView
                            .layoutParams = marginLayoutParams
                        listView.scrollToPosition(0)
                    }
                    // The listener stays while the height reads 0, so a first pass with 0 waits
                    // for the next layout. A pass with, say, 200 px applies the margin and then
                    // removes the listener.
                    if (topMargin != 0) {
                        appBarLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    }
                }
        })
        LogUtil.logDebug(
            TAG,
            "uiMode: " + resources.configuration.uiMode
        )
        return rootView!!
    }

    // Spacer as tall as the status bar, placed at the top of the app bar.
    private fun createTopSpacer(): View {
        val topImageView: ImageView = ImageView(activity)
        topImageView.scaleType = ImageView.ScaleType.FIT_XY
        // Falls back to height 0 when there is no activity.
        val height: Int = activity?.let { ResourceUtil.getStatusBarHeight(it) } ?: 0
        topImageView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, height)
        return topImageView
    }

    companion object {
        private const val TAG = "AutoNotesBaseFragment"
    }

}

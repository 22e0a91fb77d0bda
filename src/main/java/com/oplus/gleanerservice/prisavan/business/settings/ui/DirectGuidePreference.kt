/*
 * Shows a swipeable carousel of guide pages inside a preference row. Each bind looks up the
 * ViewPager2 and page indicator in the row view, then setupGuide reloads the pages from the guide
 * provider into a new BannerAdapter and selects a starting page. One page-change callback forwards
 * scroll events to the indicator, passes the selected page to the attached bills fragment as its
 * page mode, and lets the adapter pause the previous Lottie animation and play the new one. The
 * page mode is only passed on once attachFragment has been called, and syncCurrentPosition
 * rebuilds the guide at the page the fragment reports.
 */
package com.oplus.gleanerservice.prisavan.business.settings.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceViewHolder
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import eltario.AutoBillsPreferenceFragment
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.coloros.commons.LogUtil
import com.coui.appcompat.indicator.COUIPageIndicator
import com.coui.appcompat.preference.COUIPreference
import com.oplus.gleanerservice.prisavan.R
import app.guide.AdaptiveGuideProvider
import app.guide2.GuidePageInfo
import java.util.concurrent.CopyOnWriteArrayList

class DirectGuidePreference : COUIPreference {

    companion object {
        private const val TAG_PREFERENCE = "DirectGuidePreference"
    }

    private var viewPager: ViewPager2? = null
    private var indicator: COUIPageIndicator? = null
    private var fragment: AutoBillsPreferenceFragment? = null
    /**
     * This flag records whether pageChangeListener is registered on the current viewPager, so
     * repeated binds of the same pager don't register it twice.
     */
    private var pageListenerAttached = false

    /**
     * setupGuide refills this list on each call, and the adapter copies it into its own list.
     */
    private var banners = CopyOnWriteArrayList<GuidePageInfo>()
    private val repository by lazy { AdaptiveGuideProvider() }

    private val pageChangeListener = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
            indicator?.onPageScrollStateChanged(state)
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            indicator?.onPageScrolled(position, positionOffset, positionOffsetPixels)
        }

        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            fragment?.setPageMode(position)
            (viewPager?.adapter as? BannerAdapter)?.onPageSelected(position, viewPager)
            indicator?.onPageSelected(position)
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initLayout(context)
    }

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        setLayoutResource(R.layout.direct_guide_preference)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        val view = holder.itemView

        view.isForceDarkAllowed = false
        val boundPager = view.findViewById<ViewPager2>(R.id.viewpager)
        // A recycled row may bring a different ViewPager2. The callback is removed from the old
        // pager and the flag cleared, so setupGuide registers the callback on the new one. When
        // the same pager is bound again, nothing is unregistered.
        if (boundPager !== viewPager) {
            viewPager?.unregisterOnPageChangeCallback(pageChangeListener)
            pageListenerAttached = false
        }
        viewPager = boundPager
        // Keeps pages up to two away from the current one attached, which lets updateAnimations
        // find the view of the page just left.
        viewPager?.offscreenPageLimit = 2
        indicator = view.findViewById<COUIPageIndicator>(R.id.indicator)
        // Every bind starts again at page 0; syncCurrentPosition is how a caller restores another
        // page.
        setupGuide()
    }

    fun syncCurrentPosition() {
        // Falls back to page 0 when no fragment is attached.
        setupGuide(fragment?.getPageMode() ?: 0)
    }

    fun attachFragment(fragment: AutoBillsPreferenceFragment) {
        this.fragment = fragment
    }

    /**
     * Each call builds a new adapter, so its selectedPosition starts at -1 and the first
     * non-negative selection goes through. setCurrentItem and setCurrentPosition are posted to run
     * after this bind returns and the new adapter is attached.
     */
    private fun setupGuide(currentPosition: Int = 0) {
        banners.clear()
        banners.addAll(repository.getGuides())
        val adapter = BannerAdapter()
        viewPager?.apply {
            this.adapter = adapter
            if (!pageListenerAttached) {
                registerOnPageChangeCallback(pageChangeListener)
                pageListenerAttached = true
            }
            post {
                this.setCurrentItem(
                    currentPosition, false
                )
            }
        }

        adapter.setBanners(banners)
        // Starts the starting page's animation directly, without waiting for a page-change
        // callback.
        adapter.onPageSelected(currentPosition, viewPager)
        indicator?.apply {
            setDotsCount(banners.size)
            // Tapping a dot scrolls the pager smoothly; the onPageSelected that follows then moves
            // the indicator.
            setOnDotClickListener { pos ->
                viewPager?.setCurrentItem(pos)
            }
            post {
                setCurrentPosition(currentPosition)
            }
        }
    }

    private class BannerAdapter : RecyclerView.Adapter<BannerViewHolder>() {
        private var banners: MutableList<GuidePageInfo>? = null
        private var selectedPosition = -1

        fun setBanners(banners: List<GuidePageInfo>?) {
            // Null or empty input returns without notifying, so a new adapter keeps getItemCount
            // at 0.
            if (banners.isNullOrEmpty()) {
                return
            }
            if (this.banners == null) {
                this.banners = ArrayList()
            }
            this.banners?.apply {
                clear()
                addAll(banners)
            }
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
        ): BannerViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.direct_setting_image, parent, false)
            return BannerViewHolder(view)
        }

        override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
            // Binds nothing when no list has been set.
            val banner = banners?.get(position) ?: return

            // If the image fails to load, the error is logged and the title and description are
            // still bound.
            runCatching {
                holder.image.apply {
                    setCacheComposition(false)
                    // Animated icons loop forever but are not started here, because
                    // updateAnimations drives playback. Static icons get repeat count 0 and any
                    // running animation is cancelled.
                    if (banner.icon.isAnimationRes) {
                        cancelAnimation()
                        setAnimation(banner.icon.iconRes)
                        setRepeatCount(LottieDrawable.INFINITE)
                    } else {
                        setRepeatCount(0)
                        cancelAnimation()
                        setImageResource(banner.icon.iconRes)
                    }
                }
            }.onFailure {
                LogUtil.logErrorDetail(
                    TAG_PREFERENCE, "ImageViewHolder onBindViewHolder error: ${it.message}"
                )
            }

            holder.title.text = banner.title
            holder.description.text = banner.describe
        }

        override fun getItemCount(): Int = banners?.size ?: 0

        fun onPageSelected(position: Int, viewPager: ViewPager2?) {
            val old = selectedPosition
            // Selecting the current page again does nothing, for example the callback that follows
            // setupGuide's direct call with the same position.
            if (old == position) return
            selectedPosition = position

            // For a page without an animated icon, no views are touched, but selectedPosition is
            // still updated.
            if (banners?.get(position)?.icon?.isAnimationRes != true) return
            // Posted so the newly selected page has been laid out before its view is looked up.
            viewPager?.post {
                updateAnimations(viewPager, old, position)
            }
        }

        private fun updateAnimations(pager: ViewPager2, oldPos: Int, newPos: Int) {
            // Depends on ViewPager2's first child being its internal RecyclerView; otherwise the
            // method returns without change.
            val recyclerView = pager.getChildAt(0) as? RecyclerView ?: return
            val layoutManager = recyclerView.layoutManager

            // -1 means no page was selected before
            if (oldPos != -1) {
                layoutManager?.findViewByPosition(oldPos)?.also { it.findViewById<LottieAnimationView>(R.id.GuideImage)?.pauseAnimation() }
            }
            // A page that is not currently laid out yields null and is skipped.
            layoutManager?.findViewByPosition(newPos)?.findViewById<LottieAnimationView>(R.id.GuideImage)?.playAnimation()
        }
    }

    private class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each view is looked up once, on first access; requireViewById throws if the id is
         * missing from direct_setting_image.
         */
        private val imageLazy = lazy { itemView.requireViewById<LottieAnimationView>(R.id.GuideImage) }
        private val titleLazy = lazy { itemView.requireViewById<TextView>(R.id.GuideTitle) }
        private val descriptionLazy =
            lazy { itemView.requireViewById<TextView>(R.id.GuideDescription) }

        val image: LottieAnimationView
            get() = imageLazy.value
        val title: TextView
            get() = titleLazy.value
        val description: TextView
            get() = descriptionLazy.value
    }
}

// Stand-in for the vendor UI library's page indicator (com.coui.appcompat.indicator), which no registry
// serves: a row of round dots, the current page's dot in the accent colour, each dot tappable. The page
// callbacks come from the pager's OnPageChangeCallback; the dots move on selection only.
package com.coui.appcompat.indicator

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

class COUIPageIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    fun interface OnDotClickListener {
        fun onClick(position: Int)
    }

    private var dotClickListener: OnDotClickListener? = null
    private var currentPosition = 0

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
    }

    fun setDotsCount(count: Int) {
        removeAllViews()
        val size = (DOT_SIZE_DP * resources.displayMetrics.density).toInt()
        for (index in 0 until count) {
            addView(View(context).apply {
                layoutParams = LayoutParams(size, size).apply {
                    marginStart = size / 2
                    marginEnd = size / 2
                }
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL }
                setOnClickListener { dotClickListener?.onClick(index) }
            })
        }
        setCurrentPosition(currentPosition)
    }

    fun setOnDotClickListener(listener: OnDotClickListener?) {
        dotClickListener = listener
    }

    fun setCurrentPosition(position: Int) {
        currentPosition = position
        for (index in 0 until childCount) {
            (getChildAt(index).background as GradientDrawable)
                .setColor(if (index == position) SELECTED_COLOR else DOT_COLOR)
        }
    }

    fun onPageScrollStateChanged(state: Int) {
    }

    fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    fun onPageSelected(position: Int) {
        setCurrentPosition(position)
    }

    private companion object {
        const val DOT_SIZE_DP = 6
        const val SELECTED_COLOR = 0xFF2660F5.toInt()
        const val DOT_COLOR = 0x4D000000
    }
}

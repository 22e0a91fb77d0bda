/*
 * Shows the voice collection animation as an overlay window for the unlocked case. show builds a
 * VoiceCollectAnimator whose callbacks add the animated view to this window, make it pass touches
 * through once attached, and remove it when the animation ends. On finishing, it also marks the
 * animation finished on the collection manager while a collection is running. The companion keeps
 * weak references to views already added, so each new addition first takes down any older window
 * still showing, which leaves at most one entry after each add.
 */
package com.oplus.gleanerservice.prisavan.framework.ui.animation.voice

import android.content.Context
import android.content.pm.ActivityInfo
import android.view.View
import android.view.WindowManager
import collect.animation.BaseAnimWindow
import com.coloros.commons.LogUtil
import com.coloros.commons.utils.WindowUtils
import datacollect2.DataCollectManager
import java.lang.ref.WeakReference

internal class VoiceCollectAnimWindow(context: Context, private val animId: Long, private val isScreenOff: Boolean) : BaseAnimWindow(context) {

    /**
     * Sets the keep-screen-on bit and clears the not-focusable bit with an and of its inverse,
     * leaving all other incoming flags as they were, and lets the window follow any orientation.
     */
    override fun applyLayoutParams(layoutParams: WindowManager.LayoutParams): WindowManager.LayoutParams {
        layoutParams.flags = (layoutParams.flags or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) and
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        return layoutParams
    }

    fun show() {
        VoiceCollectAnimator(context, animId, isScreenOff, object : VoiceCollectAnimator.AnimatorCallback {
            override fun onViewAttached(view: View) {
                (view.layoutParams as? WindowManager.LayoutParams)?.let { attrs ->
                    if (view.isAttachedToWindow) {
                        attrs.flags = attrs.flags or
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        windowManager.updateViewLayout(view, attrs)
                    }
                }
            }

            override fun onViewDetached(view: View) {
                // The view is added using the rotation at that moment and then cached, which also
                // removes any earlier cached window.
                this@VoiceCollectAnimWindow.addView(view, WindowUtils.getRotation(view.context))

                addWindowViewToCache(view)
            }

            override fun onViewRemovedCallback(view: View) {
                LogUtil.w(TAG, "onViewNotRemoved, view attached:${view.isAttachedToWindow}")
                if (view.isAttachedToWindow) {
                    this@VoiceCollectAnimWindow.removeView(view)
                }
            }

            override fun onAnimationFinished(view: View) {
                LogUtil.d(TAG, "onAnimExitEnd, attachState: ${view.isAttachedToWindow}")
                // Reported only while a collection is running, so finishing after a stop leaves
                // the manager untouched.
                if (DataCollectManager.getInstance().isCollecting) {
                    DataCollectManager.getInstance().setAnimationFinished()
                }

                if (view.isAttachedToWindow) {
                    this@VoiceCollectAnimWindow.removeView(view)
                } else {
                    LogUtil.w(TAG, "onAnimExitEnd, view is not attached to window.")
                    // retry once the view may have been attached
                    view.postDelayed({
                        if (view.isAttachedToWindow) {
                            this@VoiceCollectAnimWindow.removeView(view)
                        }
                    }, 250)
                }
            }
        }).play()
    }

    companion object WindowViewCache {
        private const val TAG = "VoiceCollectAnimWindow"

        /**
         * Holds weak references, so a view that is no longer used elsewhere can be collected; its
         * entry then reads as null and is dropped on the next cleanup.
         */
        private val cachedViews: MutableList<WeakReference<View>> = ArrayList()

        fun addWindowViewToCache(view: View) {
            synchronized(cachedViews) {
                // The same view added again returns early and leaves the list and its window
                // unchanged.
                for (cached in cachedViews) {
                    if (cached.get() == view) {
                        LogUtil.d(TAG, "addWindowView, cached already")
                        return
                    }
                }
                LogUtil.d(TAG, "addWindowView, cacheWindowViews size:${cachedViews.size} $view")
                // Any earlier entry is cleared and its window removed before the new view is
                // stored, so the list ends with exactly this view.
                if (cachedViews.size > 0) {
                    removeCachedViews()
                }
                cachedViews.add(WeakReference(view))
            }
        }

        fun removeCachedViews() {
            // Every entry is removed from the list whatever its state; only live views with a
            // parent are taken off the screen.
            val iterator = cachedViews.iterator()
            while (iterator.hasNext()) {
                val cachedView = iterator.next().get()
                LogUtil.d(TAG, "removeCachedView, iterator next:$cachedView")
                if (cachedView != null) {
                    // A null parent means the view is not currently added to a window, so calling
                    // removeView is skipped for it.
                    if (cachedView.parent == null) {
                        LogUtil.d(TAG, "removeCachedView, parent is null")
                    } else {
                        LogUtil.w(TAG, "removeCachedView, windowManager removeView")
                        ((cachedView.context.getSystemService(Context.WINDOW_SERVICE))
                                as? WindowManager)?.removeView(cachedView)
                    }
                }
                iterator.remove()
            }
        }
    }

}

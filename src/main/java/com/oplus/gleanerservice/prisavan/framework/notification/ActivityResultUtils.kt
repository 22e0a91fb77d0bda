/*
 * Wraps an ActivityResultRegistry so a fragment can start an activity and get its result through a
 * callback supplied at launch time. create registers a StartActivityForResult launcher at once.
 * launch stores the callback and fires the intent, and the registry's handler calls that callback
 * once and then clears it. The launcher is unregistered when the view lifecycle reaches
 * ON_DESTROY, and a later launch registers it again.
 */
package com.oplus.gleanerservice.prisavan.framework.notification

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.activity.result.contract.ActivityResultContracts

class ActivityResultUtils private constructor(
    private val context: Context,
    private val registry: ActivityResultRegistry?,
    private val lifecycle: Lifecycle?
) {
    private var launcher: ActivityResultLauncher<Intent>? = null
    private var resultCallback: ((resultCode: Int, data: Intent?) -> Unit)? = null
    private var registered = false

    companion object {
        /**
         * 创建实例
         */
        fun create(fragment: Fragment): ActivityResultUtils {
            // requireActivity and viewLifecycleOwner throw if the fragment is detached or has no
            // view, so create must run while the view exists.
            val activity = fragment.requireActivity()
            val context = fragment.requireContext()
            val registry = activity.activityResultRegistry
            val lifecycle = fragment.viewLifecycleOwner.lifecycle

            return ActivityResultUtils(context, registry, lifecycle).apply {
                registerLauncher()
            }
        }
    }

    private fun registerLauncher() {
        if (registered) return

        val activityRegistry = if (registry != null) {
            registry
        } else {
            (context as? FragmentActivity)?.activityResultRegistry
                ?: throw IllegalStateException("需要FragmentActivity或提供ActivityResultRegistry")
        }

        // Registering by key without a lifecycle owner works in any state but is not removed
        // automatically, hence the ON_DESTROY observer below; the time suffix keeps keys distinct
        // across registrations.
        launcher = activityRegistry.register(
            "simple_activity_launcher_key_${System.currentTimeMillis()}",
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            resultCallback?.invoke(result.resultCode, result.data)
            // Clearing makes each callback fire for one result only; launching again before a
            // result arrives replaces the pending callback.
            resultCallback = null
        }

        lifecycle?.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    release()
                }
            }
        })

        registered = true
    }

    fun launch(intent: Intent, onResult: (resultCode: Int, data: Intent?) -> Unit) {
        checkInitialized()
        resultCallback = onResult
        launcher?.launch(intent)
    }

    fun release() {
        launcher?.unregister()
        launcher = null
        resultCallback = null
        // Resetting the flag lets checkInitialized register a fresh launcher on the next launch.
        registered = false
    }

    private fun checkInitialized() {
        if (!registered) {
            registerLauncher()
        }
        checkNotNull(launcher) { "ActivityResultLauncher未初始化" }
    }
}

package com.coloros.commons

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The main-thread handler that callers post UI work to, a worker thread's handler for work that
 * runs in order off the caller's thread (the app-switch events, which read the configuration's
 * database), and a pool for background work.
 */
object ThreadUtil {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private val workHandler by lazy { Handler(HandlerThread("ThreadUtil").apply { start() }.looper) }

    private val background: ExecutorService by lazy {
        Executors.newCachedThreadPool(NamedThreadFactory("ThreadUtil"))
    }

    @JvmStatic
    fun getHandler(): Handler = workHandler

    /** Posts [action] to the main thread, to run after [delayMillis]. */
    @JvmStatic
    @JvmOverloads
    fun runDelayed(delayMillis: Long = 0L, action: () -> Unit) {
        mainHandler.postDelayed(action, delayMillis)
    }

    internal fun execute(action: () -> Unit) = background.execute(action)
}

/** Runs [action] now when on the main thread, else posts it there. */
fun runOnMainThread(action: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) action() else ThreadUtil.runDelayed(action = action)
}

fun runInBackground(action: () -> Unit) = ThreadUtil.execute(action)

/*
 * Bound service that takes WebView render and HTML-fetch requests over a Messenger and answers
 * each one to the request's replyTo with a Bundle echoing its requestId. All requests run on the
 * main looper. Start-render replies at once, while fetch runs in a main-thread coroutine that may
 * wait, reads raw HTML from TaxiWebViewWindow, extracts content with TTTaxiHelper and then
 * replies. A release message or an unbind runs a one-shot cleanup that dismisses the window, stops
 * the service and kills the hosting process 200 ms later.
 */
package com.oplus.ixvitor.impl.tttaxi

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import app.launch.FpsUtils
import app.launch.ObserveLog
import app.taxi.TTTaxiHelper
import app.taxi.TaxiWebViewWindow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * TT 打车 WebView 子进程服务。
 *
 * - 承载 WebView 渲染，主进程通过 Messenger 获取 htmlContent。
 * - 支持 start 渲染、fetch 抓取、release 释放（释放后 kill 进程）。
 * - 渲染/抓取失败时返回失败结果。
 */
class TTTaxiWebViewProcessService : Service() {

    /**
     * SupervisorJob keeps one failing fetch from cancelling the others. Main.immediate keeps fetch
     * work on the main thread, next to the window calls made by the handler.
     */
    private val scope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Every request is handled one at a time on the main thread; unknown what values go to the
     * default handler.
     */
    private val messageHandler =
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    MSG_TYPE_START_RENDER -> handleStartRender(msg)
                    MSG_TYPE_FETCH_HTML -> handleFetchHtml(msg)
                    MSG_TYPE_RELEASE -> handleRelease()
                    else -> super.handleMessage(msg)
                }
            }
        }

    private val messenger = Messenger(messageHandler)

    /**
     * Clients talk to the service only through this Messenger's binder.
     */
    override fun onBind(intent: Intent?): IBinder = messenger.binder

    override fun onCreate() {
        super.onCreate()
        val pkg = packageName
        // Holds this process's pid, which is what reduceFps receives here.
        val uid = Process.myPid()
        ObserveLog.debug(LOG_TAG, "service created, start reduceFps")
        // Runs once per service creation, for the process named "<package>:tttaxi_webview".
        FpsUtils.reduceFps("$pkg:$PROCESS_WEBVIEW", uid)
    }

    override fun onDestroy() {
        ObserveLog.debug(LOG_TAG, "onDestroy")
        // Drops fetches still in flight without replying, then dismisses the window even if
        // cleanup already did so.
        scope.cancel()
        TaxiWebViewWindow.dismiss()
        super.onDestroy()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        ObserveLog.debug(LOG_TAG, "onUnbind")
        // Android calls this once every client has unbound, so losing the last client tears the
        // process down just as a release does.
        cleanup()
        return super.onUnbind(intent)
    }

    private fun handleStartRender(msg: Message) {
        val replyTo = msg.replyTo
        val data = msg.data
        val requestId = data.getInt(KEY_REQUEST_ID, 0)
        val url = data.getString(KEY_URL) ?: ""

        ObserveLog.info(LOG_TAG, "handleStartRender url=$url requestId=$requestId")

        // A blank URL fails without touching the window; a false from startRender is reported with
        // the same "invalid_url" error.
        val ok = if (url.isBlank()) false else TaxiWebViewWindow.startRender(this, url)
        if (replyTo != null) {
            sendResult(
                target = replyTo,
                requestId = requestId,
                success = ok,
                htmlContent = "",
                error = if (ok) null else "invalid_url",
            )
        }
    }

    private fun handleFetchHtml(msg: Message) {
        val replyTo = msg.replyTo
        val data = msg.data
        val requestId = data.getInt(KEY_REQUEST_ID, 0)
        val url = data.getString(KEY_URL) ?: ""
        // Missing values default to requestId 0, a 6000 ms timeout and no delay; extractClassNames
        // may be null and is passed through as is.
        val timeoutMs = data.getLong(KEY_TIMEOUT_MS, 6_000L)
        val delayMs = data.getLong(KEY_DELAY_MS, 0L)
        val extractClassNames = data.getStringArrayList(KEY_EXTRACT_CLASS_NAMES)

        ObserveLog.info(
            LOG_TAG,
            "handleFetchHtmlContent url=$url requestId=$requestId timeout=$timeoutMs delay=$delayMs",
        )

        scope.launch {
            var success = false
            var html = ""
            var error: String? = null

            // The first failure wins: a blank url gives "invalid_url", blank raw HTML gives
            // "empty_html", and a blank extraction gives "empty_extract". Success only when the
            // extracted text is non-blank.
            if (url.isBlank()) {
                error = "invalid_url"
            } else {
                // Zero or negative delays are skipped.
                if (delayMs > 0) {
                    delay(delayMs)
                }
                val raw = TaxiWebViewWindow.fetchHtmlSync(timeoutMs)
                if (raw.isBlank()) {
                    error = "empty_html"
                } else {
                    html = TTTaxiHelper.extractHtmlContent(raw, extractClassNames)
                    success = html.isNotBlank()
                    if (!success) {
                        error = "empty_extract"
                    }
                }
            }

            // No reply is sent if the scope was cancelled before this point.
            if (replyTo != null) {
                sendResult(replyTo, requestId, success, html, error)
            }
        }
    }

    private fun handleRelease() {
        ObserveLog.info(LOG_TAG, "handleRelease")
        cleanup()
    }

    private fun sendResult(
        target: Messenger,
        requestId: Int,
        success: Boolean,
        htmlContent: String,
        error: String?,
    ) {
        // Success uses what 100 and failure 101, and the status key repeats this in the Bundle.
        val replyMsg = Message.obtain(null, if (success) 100 else 101)
        val replyData = Bundle()
        replyData.putInt(KEY_REQUEST_ID, requestId)
        replyData.putBoolean(KEY_STATUS, success)
        replyData.putString(KEY_HTML_CONTENT, htmlContent)
        // The error key is left out on success, so the client reads null for it.
        if (error != null) {
            replyData.putString(KEY_ERROR, error)
        }
        replyMsg.data = replyData
        // The send fails if the client process is gone. The failure is logged and the result
        // dropped.
        runCatching { target.send(replyMsg) }.onFailure {
            ObserveLog.error(LOG_TAG, "sendResult failed: ${it.message}")
        }
    }

    /**
     * Makes cleanup run once, because both release and onUnbind call it.
     */
    @Volatile
    private var cleanedUp = false

    private val mainHandler = Handler(Looper.getMainLooper())

    private fun cleanup() {
        if (cleanedUp) return
        cleanedUp = true
        ObserveLog.info(LOG_TAG, "cleanupAndKill")
        // Wrapped so that an exception from dismiss still lets stopSelf and the kill run.
        kotlin.runCatching { TaxiWebViewWindow.dismiss() }
        stopSelf()
        // 延迟 200ms 后结束当前进程
        mainHandler.postDelayed({
            ObserveLog.info(LOG_TAG, "kill webview process")
            // This ends the whole process, so a fetch reply that has not gone out by then is lost.
            Process.killProcess(Process.myPid())
        }, 200L)
    }

    companion object {
        private const val LOG_TAG = "TTTaxiWebViewProcess"
        private const val PROCESS_WEBVIEW = "tttaxi_webview"

        /**
         * Clients must send these what values and Bundle keys, because the service reads only
         * these.
         */
        private const val MSG_TYPE_START_RENDER = 1
        private const val MSG_TYPE_FETCH_HTML = 2
        private const val MSG_TYPE_RELEASE = 3

        private const val KEY_REQUEST_ID = "requestId"
        private const val KEY_URL = "url"
        private const val KEY_TIMEOUT_MS = "timeoutMs"
        private const val KEY_DELAY_MS = "delayMs"
        private const val KEY_EXTRACT_CLASS_NAMES = "extractClassNames"
        private const val KEY_STATUS = "status"
        private const val KEY_HTML_CONTENT = "htmlContent"
        private const val KEY_ERROR = "error"
    }
}

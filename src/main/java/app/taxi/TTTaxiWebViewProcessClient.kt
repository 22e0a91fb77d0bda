/*
 * Binds to a WebView process service through a Messenger, sends it render and HTML-fetch requests,
 * and suspends each caller until the matching reply arrives or a timeout ends the wait.
 * ensureBound reuses the binding or starts one, waiting up to 3 s for the ServiceConnection to
 * report back. sendAndAwait then holds a mutex, numbers the request, attaches a reply messenger
 * and waits for the main-looper reply handler to pass back the bundle whose requestId matches the
 * counter. Only one request is in flight at a time, so a single counter and pending handler are
 * shared between sender and reply handler. release sends code 3, unbinds and stops the service and
 * clears the binding state; a cancelled request calls it too.
 */
package app.taxi

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import app.launch.ObserveLog
import com.oplus.ixvitor.impl.tttaxi.TTTaxiWebViewProcessService
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

object TTTaxiWebViewProcessClient {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Serializes sendAndAwait so that requestCounter and pendingResponseHandler always describe
     * the one request being waited on.
     */
    private val mutex = Mutex()

    /**
     * Holds the resume callback of any open bind wait; the connection callbacks invoke it once and
     * then clear it.
     */
    private var bindCallback: ((Boolean) -> Unit)? = null

    /**
     * Set together with bound on connect and cleared on disconnect or release; ensureBound skips
     * binding only when both are set.
     */
    private var serviceMessenger: Messenger? = null
    private var bound = false

    /**
     * Id of the newest request. A late reply is dropped by comparison with it: if request 4 times
     * out and request 5 is sent, a reply carrying 4 is logged and ignored.
     */
    private var requestCounter = 0

    private var pendingResponseHandler: ((Bundle) -> Unit)? = null

    private val responseHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Only the two reply codes sent back by the service are handled
            if (msg.what != 100 &&
                msg.what != 101
            ) {
                return
            }
            val data = msg.data
            // A reply without an id reads as 0, which matches no sent request, since the counter
            // is raised to 1 before the first send.
            val requestId = data.getInt("requestId", 0)
            if (requestId != requestCounter) {
                ObserveLog.warn(TAG, "ignore response: requestId=$requestId pending=$requestCounter")
                return
            }
            // Cleared before it runs: the caller may send its next request, and set its handler,
            // before invoke returns.
            val handler = pendingResponseHandler
            pendingResponseHandler = null
            handler?.invoke(data)
        }
    }

    /**
     * Sent as replyTo with every request, so the service's replies arrive in responseHandler on
     * the main looper.
     */
    private val replyMessenger = Messenger(responseHandler)

    /**
     * Returns true only when the service answers with status true. A blank url, a failed bind, a
     * send failure or a 3 s timeout all give false.
     */
    suspend fun startRender(context: Context, url: String): Boolean {
        if (url.isBlank()) {
            return false
        }
        val appContext = context.applicationContext
        ObserveLog.info(TAG, "startRender url=$url")
        if (!ensureBound(appContext)) {
            ObserveLog.warn(TAG, "startRender: bind failed")
            return false
        }
        val data = Bundle().apply { putString("url", url) }
        val reply = sendAndAwait(
            context = appContext,
            what = 1,
            bundle = data,
            timeoutMs = RENDER_TIMEOUT_MS
        )
        // A missing reply makes this null == true, which is false.
        return reply?.getBoolean("status", false) == true
    }

    suspend fun fetchHtmlContent(
        context: Context,
        url: String,
        timeoutMs: Long,
        delayMs: Long = 0L,
        extractClassNames: List<String> = emptyList()
    ): String {
        // A blank url, a failed bind or a missing reply all yield an empty string, so callers
        // cannot tell these cases apart.
        if (url.isBlank()) {
            return ""
        }
        val appContext = context.applicationContext
        ObserveLog.info(
            TAG,
            "fetchHtmlContent url=$url timeout=$timeoutMs delay=$delayMs"
        )
        if (!ensureBound(appContext)) {
            ObserveLog.warn(TAG, "fetchHtmlContent: bind failed")
            return ""
        }
        val data = Bundle().apply {
            putString("url", url)
            putLong("timeoutMs", timeoutMs)
            putLong("delayMs", delayMs)
            if (extractClassNames.isNotEmpty()) {
                putStringArrayList("extractClassNames", ArrayList(extractClassNames))
            }
        }
        // The wait is the page timeout plus 1500 ms, then capped at 5000 ms: timeoutMs 2000 waits
        // 3500 ms, but timeoutMs 4000 gives 5500, which is cut to 5000.
        val reply = sendAndAwait(
            context = appContext,
            what = 2,
            bundle = data,
            timeoutMs = HTML_TIMEOUT_BUFFER_MS + timeoutMs
        )
        val htmlContent = reply?.getString("htmlContent").orEmpty()
        val error = reply?.getString("error")
        // Logged only when the content is blank and the service also sent error text.
        if (htmlContent.isBlank() && !error.isNullOrBlank()) {
            ObserveLog.warn(TAG, "fetchHtmlContent empty: $error")
        }
        return htmlContent
    }

    /**
     * Does nothing unless bound. Each step is wrapped in runCatching, so a failure in one still
     * lets the later steps run and the state always gets reset.
     */
    fun release(context: Context) {
        val appContext = context.applicationContext
        if (!bound) {
            return
        }
        ObserveLog.info(TAG, "release start")
        runCatching {
            serviceMessenger?.send(Message.obtain(null, 3))
        }

        runCatching {
            appContext.unbindService(connection)
        }.onFailure { throwable ->
            ObserveLog.warn(TAG, "release unbind failed: ${throwable.message}")
        }

        runCatching {
            val stopIntent = Intent(appContext, TTTaxiWebViewProcessService::class.java)
            appContext.stopService(stopIntent)
        }.onFailure { throwable ->
            ObserveLog.warn(TAG, "release stopService failed: ${throwable.message}")
        }

        // Reset here because unbindService does not lead to onServiceDisconnected, which Android
        // calls only when a live connection is lost.
        bound = false
        serviceMessenger = null
    }

    // 确保绑定完成
    private suspend fun ensureBound(context: Context): Boolean {
        if (bound && serviceMessenger != null) {
            return true
        }
        ObserveLog.debug(TAG, "ensureBound start")
        // After 3000 ms withTimeoutOrNull yields null, which the elvis turns into false.
        return withTimeoutOrNull(BIND_WAIT_MS) {
            suspendCancellableCoroutine<Boolean> { cont ->
                val previous = bindCallback
                // Chains the earlier waiter's callback, so overlapping bind waits all receive the
                // same result.
                val callback: (Boolean) -> Unit = { success ->
                    previous?.invoke(success)
                    if (cont.isActive) {
                        cont.resume(success)
                    }
                }
                bindCallback = callback
                val intent = Intent(context, TTTaxiWebViewProcessService::class.java)
                val bindResult = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
                ObserveLog.debug(TAG, "bindService result=$bindResult")
                // When bindService returns false no connection callback will follow, so the
                // previous callback is put back and this wait ends with false at once.
                if (!bindResult) {
                    bindCallback = previous
                    if (cont.isActive) {
                        cont.resume(false)
                    }
                }
                // Removes this wait's callback if the bind wait times out. A later onServiceConnected
                // still marks the client bound but does not resume this wait.
                cont.invokeOnCancellation {
                    if (bindCallback === callback) {
                        bindCallback = previous
                    }
                }
            }
        } ?: false
    }

    private suspend fun sendAndAwait(
        context: Context,
        what: Int,
        bundle: Bundle,
        timeoutMs: Long
    ): Bundle? {
        return mutex.withLock {
            // If the service disconnected after ensureBound succeeded, nothing is sent and the
            // caller gets null.
            val messenger = serviceMessenger ?: return@withLock null
            requestCounter += 1
            val requestId = requestCounter

            val effectiveTimeout = minOf(timeoutMs, RESPONSE_TIMEOUT_CAP_MS)
            ObserveLog.debug(TAG, "sendAndAwait what=$what requestId=$requestId timeout=$timeoutMs cap=$effectiveTimeout")
            val reply = try {
                withTimeout(effectiveTimeout) {
                    suspendCancellableCoroutine<Bundle?> { cont ->
                        pendingResponseHandler = { result ->
                            if (cont.isActive) {
                                cont.resume(result)
                            }
                        }
                        val msg = Message.obtain(null, what)
                        // Writes the id into the caller's bundle; each public method builds a
                        // fresh bundle per call.
                        bundle.putInt("requestId", requestId)
                        msg.data = bundle
                        msg.replyTo = replyMessenger
                        try {
                            messenger.send(msg)
                        } catch (error: Throwable) {
                            ObserveLog.error(TAG, "send message failed: ${error.message}")
                            pendingResponseHandler = null
                            if (cont.isActive) {
                                cont.resume(null)
                            }
                        }
                        // This also runs on timeout, since withTimeout cancels this coroutine. The
                        // service is then unbound and stopped at once, before the caller resumes,
                        // and the next request binds again.
                        cont.invokeOnCancellation {
                            pendingResponseHandler = null
                            release(context)
                        }
                    }
                }
            } catch (timeout: TimeoutCancellationException) {
                ObserveLog.warn(TAG, "sendAndAwait timeout: requestId=$requestId, discard after ${effectiveTimeout}ms")
                pendingResponseHandler = null
                null
            }
            reply
        }
    }

    // 绑定remote service
    private val connection = object : ServiceConnection {
        // Resumes every chained bind wait with true.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            serviceMessenger = Messenger(service)
            bound = true
            bindCallback?.invoke(true)
            bindCallback = null
            ObserveLog.debug(TAG, "onServiceConnected: $name")
        }

        // Called when the service process dies. Bind waits get false, but a request awaiting a
        // reply is not resumed here and ends only by its own timeout.
        override fun onServiceDisconnected(name: ComponentName) {
            serviceMessenger = null
            bound = false
            bindCallback?.invoke(false)
            bindCallback = null
            ObserveLog.warn(TAG, "onServiceDisconnected: $name")
        }
    }

    private const val TAG = "TTTaxiWebViewClient"
    private const val BIND_WAIT_MS = 3000L
    private const val RENDER_TIMEOUT_MS = 3000L
    /**
     * Upper bound on any single reply wait, whatever timeout the caller passes.
     */
    private const val RESPONSE_TIMEOUT_CAP_MS = 5000L
    private const val HTML_TIMEOUT_BUFFER_MS = 1500L
}

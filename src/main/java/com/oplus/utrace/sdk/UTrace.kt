/*
 * Records the events of trace spans (start, end, errors, tags and flags) and remembers the span
 * most recently started on each thread. start and startHead build a UTraceContextV2 with a fresh
 * NodeID, store it in a thread-local, log it and, when tracing is switched on, pass a START record
 * to UTraceSdkManager.addTrace. The other entry points first normalize the caller's context with
 * toValidContextV2, stop if it is rejected, and add records only for contexts flagged VALID.
 * Exceptions in the recording steps are caught and logged rather than thrown.
 */
package com.oplus.utrace.sdk

import android.text.TextUtils
import android.util.Log
import com.oplus.utrace.lib.NodeID
import com.oplus.utrace.lib.SpanType
import com.oplus.utrace.lib.UTraceRecordV2
import com.oplus.utrace.sdk.internal.SdkConfigHolder
import com.oplus.utrace.sdk.internal.UTraceSdkManager
import logutil.LogFacade
import logutil.SamplingCache
import logutil.TraceUtils
import java.util.concurrent.atomic.AtomicInteger

object UTrace {
    private const val TAG = "UTrace.Sdk"

    /**
     * Shared by all threads. createNodeId masks its value so that sequence IDs stay non-negative
     * after the counter wraps.
     */
    private val spanIdCounter = AtomicInteger(0)
    /**
     * Decides for each trace ID whether its messages print at their intended level or are lowered
     * to DEBUG.
     */
    private val sampler = SamplingCache()
    /**
     * Each thread holds its own context here; start and startHead set it, and end and clearContext
     * remove it.
     */
    private val currentContext = ThreadLocal<UTraceContext>()

    /**
     * Closes a span. An END record is added only for a VALID context with tracing on, but the
     * thread's context is cleared either way once the context is accepted.
     */
    @JvmStatic
    @JvmOverloads
    fun end(myCtx: UTraceContext,
            completionType: CompletionType = CompletionType.GOAHEAD,
            crossDevice: Boolean = false) {
        // runCatching is inline, so the return inside it exits end itself. A rejected context
        // therefore leaves without logging a failure and without clearing the thread's context.
        runCatching {
            (toValidContextV2(myCtx) ?: return).let { ctx ->
                val isSampling = sampler.shouldSample(ctx.traceID)
                logWithContext(ctx, Log.INFO, "end, completionType: $completionType", isSampling)

                if (ctx.valid == UTraceContextV2.Valid.VALID.value && TraceUtils.isTraceEnabled()) {
                    val now = System.currentTimeMillis()
                    // Any completion type other than COMPLETE or RETURN, including the GOAHEAD
                    // default, maps to END_GO_AHEAD.
                    val status = when (completionType) {
                        CompletionType.COMPLETE -> UTraceRecordV2.Status.END_COMPLETE
                        CompletionType.RETURN -> UTraceRecordV2.Status.END_RETURN
                        else -> UTraceRecordV2.Status.END_GO_AHEAD
                    }
                    // End, error, tag and flag records pass 0 as the first timestamp and the
                    // current time as the second; START records use the reverse.
                    UTraceSdkManager.addTrace(ctx, 0L, now, status, UTraceRecordV2.RecordType.END)
                }

                clearContext()
            }
        }.onFailure {
            LogFacade.errorWithThrowable(TAG, "UTrace.end failure ${it.message}", it)
        }
    }

    /**
     * This form derives the code from the text: -1 when errorInfo is blank (empty or whitespace)
     * and -3 otherwise, so "timeout" gives -3.
     */
    @JvmStatic
    fun error(myCtx: UTraceContext, errorInfo: String) {
        if (LogFacade.isEnabled()) {
            LogFacade.debug(TAG, "error() myCtx=$myCtx errorInfo=$errorInfo")
            LogFacade.warnWithThrowable(TAG, "error(UTraceContext, String) 方法已废弃，请调用 error(UTraceContext, Int, String) 方法。", IllegalAccessException("本方法已废弃"))
        }

        runCatching {
            (toValidContextV2(myCtx) ?: return).let { ctx ->
                recordError(ctx, if (errorInfo.isBlank()) -1 else -3, errorInfo)
            }
        }.onFailure {
            LogFacade.errorWithThrowable(TAG, "error() failure ${it.message}", it)
        }
    }

    /**
     * The new span inherits the parent's trace ID, span type, validity and tag, and takes the
     * parent's current node as its parent. With a null or rejected parent it gets a new trace ID
     * but is marked INVALID, so no START record is added.
     */
    @JvmStatic
    @JvmOverloads
    fun start(myCtx: UTraceContext?, spanId: String? = null, spanName: String? = null): UTraceContext {
        val v2 = toValidContextV2(myCtx)
        val newCtx = UTraceContextV2(
            v2?.traceID ?: TraceUtils.nextTraceId(),
            createNodeId(spanId),
            v2?.current,
            v2?.spanType ?: SpanType.CodeSpans.value,
            v2?.valid ?: UTraceContextV2.Valid.INVALID.value,
            v2?.tag
        )
        // The context is stored before any recording, so getContext returns it even if the
        // recording below fails.
        setContext(newCtx)
        logWithContext(newCtx, Log.INFO, "start, spanName: $spanName")

        runCatching {
            val switchOn = TraceUtils.isTraceEnabled()
            LogFacade.printWithPriority(
                if (sampler.shouldSample(newCtx.traceID)) Log.INFO else Log.DEBUG,
                TAG,
                "start() parentCtx=${newCtx.parent} myCtx=${newCtx} UTraceApp.mEnabled=${UTraceApp.mEnabled} switchOn=$switchOn SdkConfig.isEnabled=${SdkConfigHolder.enabled}"
            )
            if (newCtx.valid == UTraceContextV2.Valid.VALID.value && switchOn) {
                UTraceSdkManager.addTrace(newCtx, System.currentTimeMillis(), 0L,
                    UTraceRecordV2.Status.START, UTraceRecordV2.RecordType.START, spanName = spanName)
            }
        }.onFailure {
            LogFacade.errorWithThrowable(TAG, it.message, it)
        }

        return newCtx
    }

    /**
     * Opens the root span of a new trace. Unlike start, it adds a START record whenever tracing is
     * switched on, without checking the validity flag.
     */
    @JvmStatic
    @JvmOverloads
    fun startHead(spanId: String? = null,
                  spanName: String? = null,
                  spanType: SpanType = SpanType.CodeSpans): UTraceContext {
        val newCtx = UTraceContextV2(
            TraceUtils.nextTraceId(),
            createNodeId(spanId),
            null,
            spanType.value
        )
        setContext(newCtx)

        logWithContext(newCtx, Log.INFO,
            "startHead, spanName: $spanName, spanType: $spanType")

        runCatching {
            val switchOn = TraceUtils.isTraceEnabled()
            LogFacade.printWithPriority(
                if (sampler.shouldSample(newCtx.traceID)) Log.INFO else Log.DEBUG,
                TAG,
                "startHead() myCtx=${newCtx} UTraceApp.mEnabled=${UTraceApp.mEnabled} switchOn=$switchOn SdkConfig.isEnabled=${SdkConfigHolder.enabled}"
            )
            if (switchOn) {
                UTraceSdkManager.addTrace(newCtx, System.currentTimeMillis(), 0L,
                    UTraceRecordV2.Status.START, UTraceRecordV2.RecordType.START, spanName = spanName)
            }
        }.onFailure {
            LogFacade.errorWithThrowable(TAG, it.message, it)
        }

        return newCtx
    }

    /**
     * Passes the caller's code through recordError, which cuts the text to 500 characters.
     */
    @JvmStatic
    fun error(myCtx: UTraceContext, errorCode: Int, errorInfo: String) {
        if (LogFacade.isEnabled()) {
            LogFacade.debug(TAG, "error() myCtx=$myCtx errorCode=$errorCode errorInfo=$errorInfo")
        }
        runCatching {
            (toValidContextV2(myCtx) ?: return).let { ctx ->
                recordError(ctx, errorCode, errorInfo)
            }
        }.onFailure {
            LogFacade.errorWithThrowable(TAG, "UTrace.error failure ${it.message}", it)
        }
    }

    /**
     * Adds a SPAN_TAG record. addTraceTags below differs only in using TRACE_TAG; both use status
     * START with a first timestamp of 0.
     */
    @JvmStatic
    fun addSpanTags(myCtx: UTraceContext, tags: Map<String, String>) {
        if (LogFacade.isEnabled()) {
            LogFacade.debug(TAG, "addSpanTags() myCtx=$myCtx tags=$tags")
        }
        runCatching {
            (toValidContextV2(myCtx) ?: return).let { ctx ->
                val isSampling = sampler.shouldSample(myCtx.traceID)
                logWithContext(ctx, Log.INFO, "addSpanTags, tags: $tags", isSampling)

                if (ctx.valid == UTraceContextV2.Valid.VALID.value && TraceUtils.isTraceEnabled()) {
                    UTraceSdkManager.addTrace(ctx, 0L, System.currentTimeMillis(),
                        UTraceRecordV2.Status.START, UTraceRecordV2.RecordType.SPAN_TAG, tags = tags)
                }
            }
        }.onFailure {
            LogFacade.errorWithThrowable(TAG, "addSpanTags failure ${it.message}", it)
        }
    }

    @JvmStatic
    fun addTraceTags(myCtx: UTraceContext, tags: Map<String, String>) {
        if (LogFacade.isEnabled()) {
            LogFacade.debug(TAG, "addTraceTags() myCtx=$myCtx tags=$tags")
        }
        runCatching {
            (toValidContextV2(myCtx) ?: return).let { ctx ->
                val isSampling = sampler.shouldSample(myCtx.traceID)
                logWithContext(ctx, Log.INFO, "addTraceTags, tags: $tags", isSampling)

                if (ctx.valid == UTraceContextV2.Valid.VALID.value && TraceUtils.isTraceEnabled()) {
                    UTraceSdkManager.addTrace(ctx, 0L, System.currentTimeMillis(),
                        UTraceRecordV2.Status.START, UTraceRecordV2.RecordType.TRACE_TAG, tags = tags)
                }
            }
        }.onFailure {
            LogFacade.errorWithThrowable(TAG, "addTraceTags failure ${it.message}", it)
        }
    }

    @JvmStatic
    fun clearContext() {
        currentContext.remove()
    }

    /**
     * Returns null on a thread where no span was started, or after end or clearContext.
     */
    @JvmStatic
    fun getContext(): UTraceContext? {
        return currentContext.get()
    }

    /**
     * Puts ctx in ULog.tempCtx before printing. isSampling defaults to true, so a caller that
     * omits it never has its message lowered by sampling.
     */
    fun logWithContext(ctx: UTraceContextV2, expectLevel: Int,
                       message: String,
                       isSampling: Boolean = true) {
        ULog.tempCtx.set(ctx)
        logWithLevel(ctx.spanType, expectLevel, message, isSampling)
    }

    @JvmStatic
    fun setContext(myCtx: UTraceContext) {
        currentContext.set(myCtx)
    }

    /**
     * Adds one TRACE_FLAG record whose single tag maps the flag number to the value, both as
     * decimal strings. For example, flag 3 with value 10 gives {"3": "10"}.
     */
    @JvmStatic
    fun setFlag(myCtx: UTraceContext, flag: Int, value: Long) {
        LogFacade.printWithPriority(
            if (sampler.shouldSample(myCtx.traceID)) Log.INFO else Log.DEBUG,
            TAG,
            "setFlags() myCtx=$myCtx flag=$flag value=$value"
        )
        runCatching {
            (toValidContextV2(myCtx) ?: return).let { ctx ->
                if (ctx.valid == UTraceContextV2.Valid.VALID.value && TraceUtils.isTraceEnabled()) {
                    UTraceSdkManager.addTrace(ctx, 0L, System.currentTimeMillis(),
                        UTraceRecordV2.Status.START, UTraceRecordV2.RecordType.TRACE_FLAG,
                        tags = mapOf(flag.toString() to value.toString()))
                }
            }
        }.onFailure {
            LogFacade.errorWithThrowable(TAG, "setFlag failure ${it.message}", it)
        }
    }

    /**
     * Returns null for a null context, an empty trace ID, or a parent or current span ID longer
     * than 20 characters, and callers then do nothing. A UTraceContextV2 is returned as it is; any
     * other context is converted with fromLegacyObj.
     */
    fun toValidContextV2(ctx: UTraceContext?): UTraceContextV2? {
        if (ctx == null) return null
        if (TextUtils.isEmpty(ctx.traceID)) return null
        if (ctx.parent != null && ctx.parent!!.getSpanID().length > 20) return null
        if (ctx.current.getSpanID().length > 20) return null

        return if (ctx is UTraceContextV2) {
            ctx
        } else {
            // UTraceContext v1
            UTraceContextV2.fromLegacyObj(ctx)
        }
    }

    /**
     * A 600-character message keeps its first 500 characters and loses the last 100.
     */
    fun truncateErrorInfo(errorInfo: String): String {
        if (errorInfo.length <= 500) return errorInfo
        return errorInfo.substring(0, 500)
    }

    /**
     * Uses the same 20-character limit that toValidContextV2 applies to span IDs. Longer IDs keep
     * their first 20 characters.
     */
    fun truncateSpanId(spanId: String): String {
        if (spanId.length <= 20) return spanId
        return spanId.substring(0, 20)
    }

    /**
     * The log message always keeps ERROR, since sampling is left at its default. The ERROR record
     * carries the code, the truncated text and StatusError.ERROR.
     */
    fun recordError(ctx: UTraceContextV2, errorCode: Int, errorInfo: String) {
        logWithContext(ctx, Log.ERROR, "error, errorCode: $errorCode, errorInfo: $errorInfo")

        if (ctx.valid == UTraceContextV2.Valid.VALID.value && TraceUtils.isTraceEnabled()) {
            UTraceSdkManager.addTrace(ctx, 0L, System.currentTimeMillis(),
                UTraceRecordV2.Status.START, UTraceRecordV2.RecordType.ERROR, errorCode,
                truncateErrorInfo(errorInfo), UTraceRecordV2.StatusError.ERROR.value)
        }
    }

    fun createNodeId(spanId: String?): NodeID {
        // A null spanId takes the process tag; otherwise the tag is built from the span ID cut to
        // 20 characters.
        val tag = if (spanId == null) TraceUtils.getProcessTag() else TraceUtils.spanTagOf(truncateSpanId(spanId))
        // getAndIncrement wraps from Int.MAX_VALUE to negative values, and clearing the sign bit
        // maps them back to non-negative ones: Int.MIN_VALUE becomes 0 and -1 becomes 2147483647.
        val seqId = spanIdCounter.getAndIncrement() and 0x7fffffff
        return NodeID(tag, seqId)
    }

    fun logWithLevel(spanType: Int, expectLevel: Int, message: String,
                     isSampling: Boolean) {
        val cfg = SdkConfigHolder.windowConfig
        // The level drops to DEBUG when the window config disables this span's category or the
        // trace is not sampled. CodeSpans is checked against isCodeSpansEnabled and every other
        // type against isSystemSpansEnabled.
        val realLevel = if ((if (spanType == SpanType.CodeSpans.value) !cfg.isCodeSpansEnabled
                    else !cfg.isSystemSpansEnabled) || !isSampling) Log.DEBUG else expectLevel

        // INFO and above always print. An ERROR from an unsampled trace becomes DEBUG and prints
        // only when LogFacade is enabled.
        if (realLevel >= Log.INFO || LogFacade.isEnabled()) {
            ULog.println(realLevel, TAG, message)
        }
    }
}

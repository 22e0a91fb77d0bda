/*
 * Buffers trace records into SQLite files that each cover one time window and periodically hands
 * finished files to an external trace service. addTrace posts work to the IO thread, which
 * resolves the span name, opens the current window's database on demand and writes the record; the
 * first record there starts a self-rescheduling window cycle. Each cycle closes the database and,
 * at most once per send window, posts processWindow to the IPC thread, which binds the service,
 * passes read-only descriptors, deletes acknowledged files and purges expired ones. Database
 * fields live on the IO thread, connection fields mostly on the IPC thread, and the shutdown flag
 * gates both.
 */
package com.oplus.utrace.sdk.internal

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import android.util.LruCache

import com.oplus.utrace.lib.IUTraceInterface
import com.oplus.utrace.lib.NodeID
import com.oplus.utrace.lib.UTraceRecordV2
import com.oplus.utrace.lib.UTraceRecordV2.RecordType
import com.oplus.utrace.lib.UTraceRecordV2.Status
import com.oplus.utrace.lib.UTraceRecordV2.StatusError
import com.oplus.utrace.sdk.UTraceApp
import com.oplus.utrace.sdk.UTraceContextV2

import logutil.LogFacade
import logutil.RateLimiter
import logutil.SdkUtils
import logutil.TraceUtils

import storage.DbOpenHelper
import storage.DbRecordWriter

import config.ConfigProvider

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * SDK 核心调度类
 * - 负责管理 IPC 通信（绑定 Service）
 * - 控制日志写入线程（使用 Handler）
 * - 处理窗口轮转、日志发送与清理
 */
internal object UTraceSdkManager {

    /** 上下文，提供 Service 访问、数据库路径等 */
    val context: Context?
        get() = UTraceApp.context

    /// 写入线程与 Handler
    private val ioLooper by lazy { SdkUtils.createLooper("UTrace.Sdk.IO") }
    /**
     * Created on first use, so the IO thread starts with the first addTrace or uninit call.
     * dbHelper, recordWriter, windowTaskPending and currentDbName are only touched from tasks on
     * this handler, which is why they need no lock.
     */
    private val ioHandler by lazy { Handler(ioLooper) }

    /// IPC 线程与 Handler（用于绑定服务／传输Fd）
    private val ipcLooper by lazy { SdkUtils.createLooper("UTrace.Sdk.IPC") }
    /**
     * Runs binding, the blocking wait for the service and the file send, so a bind that takes up
     * to 10 s never holds up record writes on the IO thread.
     */
    private val ipcHandler by lazy { Handler(ipcLooper) }

    /** 内部写数据库管理器 */
    private var dbHelper: DbOpenHelper? = null
    /** 记录写入器 **/
    private var recordWriter: DbRecordWriter? = null
    /** 数据库路径目录，延迟初始化 */
    @Volatile
    private var dbDir: File? = null

    /// Trace 文件发送服务
    /** IPC 服务接口引用 */
    @Volatile
    private var traceService: IUTraceInterface? = null
    /** 绑定 Service 的连接对象 */
    @SuppressLint("StaticFieldLeak")
    private var serviceConnection: TraceServiceConnection? = null
    /** 上次发送日志的时间戳 */
    private var lastSendTime = 0L

    /// 窗口切换相关
    private val dbNameFormat = SimpleDateFormat("yyyy_MM_dd_HH_mm")
    /**
     * A second formatter with the same pattern: dbNameFormat is used only on the IO thread
     * (ensureOpenDb) and this one only on the IPC thread (isExpiredDb), so no SimpleDateFormat
     * instance is shared between threads.
     */
    private val dbNameParser: SimpleDateFormat = SimpleDateFormat("yyyy_MM_dd_HH_mm")
    /**
     * Written once on the IO thread as host_module and read on the IPC thread to pick this
     * module's files out of the directory.
     */
    @Volatile
    private var dbPrefix: String = ""

    /**
     * Base name (without .db) of the database most recently opened by ensureOpenDb; it keeps its
     * value after closeDb so trySendWindow can copy it as the send bound.
     */
    @Volatile
    private var currentDbName = ""

    /** 窗口轮转时记录的数据库名称，作为发送的上界 */
    @Volatile
    private var sendBoundDbName = ""

    /** 第一次记录请求延迟启动窗口调度任务 */
    private var windowTaskPending = true

    /** 缓存最近开始的 Trace 节点，用于匹配结束事件 */
    private val spanNameCache: LruCache<NodeID, String> by lazy {
        // The size comes from the config at first access and is not changed afterwards; LruCache
        // rejects a size of zero or less with IllegalArgumentException.
        val maxCacheSize = SdkConfigHolder.config().cacheSize()
        LruCache<NodeID, String>(maxCacheSize)
    }
    /**
     * Holds the names of spans that already ended, so a record arriving for the same node after
     * its end still gets the name.
     */
    private val recentSpanNames = LruCache<NodeID, String>(32)
    /**
     * Guards both caches; resolveSpanName reads and updates them in two separate synchronized
     * blocks.
     */
    private val spanLock = Any()

    /// 溢出丢弃控制器
    private val overflowChecker = Overflow()

    /** 标识 SDK 是否已经被 shutdown */
    private val shutdown = AtomicBoolean(false)

    /** 限流器：控制日志频率 */
    private val rateLimiter = RateLimiter()

    /**
     * 记录 Trace 数据的总入口
     */
    fun addTrace(
        myCtx: UTraceContextV2,
        startTime: Long,
        endTime: Long,
        status: Status,
        recordType: RecordType,
        statusCode: Int = 0,
        info: String = "",
        hasError: Int = StatusError.NO_ERROR.value,
        spanName: String? = null,
        tags: Map<String, String> = emptyMap()
    ) {
        // Logged on the caller's thread before the shutdown check, so calls made after uninit
        // still appear in the debug log.
        LogFacade.debug(
            "UTrace.Sdk.Manager",
            "addTrace() myCtx=$myCtx status=$status hasError=$hasError recordType=$recordType info=$info statusCode=$statusCode startTime=$startTime endTime=$endTime spanName=$spanName"
        )

        if (shutdown.get()) return  // 如果已经 shutdown，直接返回
        // All remaining work runs asynchronously on the IO thread, so callers never block on
        // database I/O and records are handled in the order they were posted.
        ioHandler.post {
            writeTraceRecord(
                myCtx,
                status,
                spanName,
                startTime,
                endTime,
                info,
                hasError,
                statusCode,
                recordType,
                tags
            )
        }
    }

    private fun writeTraceRecord(
        myCtx: UTraceContextV2,
        status: Status,
        spanName: String?,
        startTime: Long,
        endTime: Long,
        info: String,
        hasError: Int,
        statusCode: Int,
        recordType: RecordType,
        tags: Map<String, String>
    ) {
        // Checked again here because uninit may run between the post and this task.
        if (shutdown.get()) return // 如果已经 shutdown，直接返回
        // Any exception from building or writing the record is caught and logged, so the IO looper
        // keeps running for later records.
        val result = runCatching {
            addTraceInThread2(
                UTraceRecordV2(
                    myCtx.traceID,
                    myCtx.current,
                    myCtx.parent,
                    resolveSpanName(myCtx, status, spanName),
                    startTime,
                    endTime,
                    status.value,
                    info,
                    hasError,
                    statusCode,
                    recordType.value,
                    myCtx.spanType,
                    tags
                )
            )
        }

        result.onFailure {
            LogFacade.errorWithThrowable(
                "UTrace.Sdk.Manager", "addTrace error: ${it.message}", it
            )
        }
    }

    /**
     * 关闭 SDK，释放所有资源
     */
    fun uninit() {
        // getAndSet returns the previous value, so only the first call performs the teardown; this
        // local shadows the field.
        val shutdown = shutdown.getAndSet(true) // 标记为 shutdown
        LogFacade.info("UTrace.Sdk.Manager", "uninit() shutdown=$shutdown")

        if (shutdown) return // 如果已经 shutdown，直接返回
        // 释放数据库相关资源
        ioHandler.post {
            // 释放数据库
            val result = runCatching {
                // Records still queued ahead of this task return early at the shutdown check in
                // writeTraceRecord, so nothing writes after the writer is stopped.
                recordWriter?.stop()
                dbHelper?.close()
            }.exceptionOrNull()
            if (result != null) {
                LogFacade.info(
                    "UTrace.Sdk.Manager",
                    "uninit() close db fails. exception=$result"
                )
            }
            // Cleared even when closing failed, so no later task touches the released objects.
            dbHelper = null
            recordWriter = null
        }

        // 释放服务连接相关资源
        ipcHandler.post {
            traceService = null
            // unbind also calls the connection's unbindCallback, which clears traceService and
            // serviceConnection as well.
            serviceConnection?.unbind()
            serviceConnection = null
        }

        // 退出线程
        arrayOf(ioLooper, ipcLooper).forEach {
            // quitSafely lets messages already due, including the two teardown tasks just posted,
            // run first and drops delayed ones such as the pending window cycle. The main looper
            // is skipped because quitting it throws.
            if (it.thread != Looper.getMainLooper().thread) {
                it.quitSafely()
            }
        }
    }

    /** 解析并补全 spanName */
    private fun resolveSpanName(
        myCtx: UTraceContextV2,
        status: Status,
        spanName: String?
    ): String {
        // Example: a START for node N named load stores N to load and yields pkg(load); a later
        // END for N without a name finds load, yields pkg(load) and moves the entry to
        // recentSpanNames, where further records for N still find it.
        val id = myCtx.current
        // An explicit non-blank name always wins; otherwise the cached name for the node is used,
        // the open-span cache before the ended-span cache.
        val name = if (!spanName.isNullOrBlank()) {
            spanName
        } else {
            synchronized(spanLock) { spanNameCache[id] ?: recentSpanNames[id] }
        }
        // Without any name the result is the bare package name, never empty parentheses.
        val finalSpanName = if (!name.isNullOrBlank()) "${UTraceApp.pkgName}($name)" else UTraceApp.pkgName

        // 更新缓存
        synchronized(spanLock) {
            // Only a START with an explicit name is cached; a START without one leaves any
            // existing entry untouched.
            if (status == Status.START) {
                (if (!spanName.isNullOrBlank()) spanName else null)?.let {
                    spanNameCache.put(id, it)
                }
            } else {
                // Any status other than START ends the span: the name leaves the open-span cache
                // and is kept in the 32-entry recentSpanNames instead.
                spanNameCache.remove(id)?.let {
                    recentSpanNames.put(id, it)
                }
            }
        }

        return finalSpanName
    }

    /**
     * 写入 Trace 到数据库（内部方法，运行在 IO 线程）
     */
    private fun addTraceInThread2(record: UTraceRecordV2) {
        // Without a context the record is dropped before any prefix, window task or database is
        // set up.
        val context = this.context
        if (context == null) {
            // SDK 未初始化，立即返回。
            LogFacade.debug("UTrace.Sdk.Manager", "addTraceInThread() context=null")
            return
        }

        // 调试开启或限流器允许时打印
        if (LogFacade.isEnabled() || rateLimiter.allow()) {
            // rateLimiter.allow() is only consulted when debug logging is off, and then decides
            // whether this record is logged at INFO level.
            LogFacade.printWithPriority(
                if (LogFacade.isEnabled()) Log.DEBUG else Log.INFO,
                "UTrace.Sdk.Manager",
                "addTraceInThread() record=$record"
            )
        }

        // 初始化数据库前缀
        initDbPrefix(context)

        // 内存防护阶段（检查是否溢出）
        if (overflowChecker.checkOverflow(record)) return
        // 调度窗口切换任务（只触发一次）
        if (windowTaskPending) {
            // Only the first record that passes the overflow check schedules the cycle; since the
            // flag is touched only on the IO thread and never reset, a single self-rescheduling
            // chain exists.
            postWindowTask()
            windowTaskPending = false
        }

        // 确保数据库已打开
        ensureOpenDb(context)

        // If the database could not be opened and no writer exists yet, the record is not written.
        recordWriter?.write(record)

    }

    /**
     * 同步绑定 SDK 内部服务
     */
    private fun bindServiceSync(): IUTraceInterface? {
        // Runs on the IPC thread and may block it for up to 10 s while waiting for
        // onServiceConnected.
        if (shutdown.get()) {
            LogFacade.debug("UTrace.Sdk.Manager", "bindServiceSync() isShutdown=true")
            return null // 如果已经 shutdown，直接返回
        }

        // 已经绑定则直接返回
        if (traceService != null) {
            // Reused until an unbind, a disconnect or a send failure clears it.
            return traceService
        }

        // Drops a leftover binding whose service never connected; its unbindCallback clears the
        // manager's fields before bindService stores the new connection.
        serviceConnection?.unbind() // 释放上次未完成的绑定
        val future = bindService() // 直接调用绑定方法
        // A timeout, a failed resolve or a null binding all end in null here, with the exception
        // only logged.
        val service = future.runCatching {
            get(10000, TimeUnit.MILLISECONDS)
        }.onFailure {
            LogFacade.info(
                "UTrace.Sdk.Manager", "bindServiceSync() exception=$it"
            )
        }.getOrNull()

        // 绑定期间已 shutdown 则丢弃服务
        traceService = if (service != null && shutdown.get()) {
            // The shutdown check is repeated because uninit may run while this thread waits; a
            // service arriving after it is not kept.
            LogFacade.debug("UTrace.Sdk.Manager", "bindServiceSync() isShutdown=true")
            null
        } else service
        return traceService
    }

    private fun bindService(): Future<IUTraceInterface> {
        // Every failure path below completes this future exceptionally at once, so bindServiceSync
        // does not wait for the timeout in those cases.
        val future: CompletableFuture<IUTraceInterface> = CompletableFuture<IUTraceInterface>()
        // 获取上下文，如果为 null 则直接返回失败
        val context = this.context
        if (context == null) {
            LogFacade.warn("UTrace.Sdk.Manager", "bindServiceSyncInner() context=null")
            future.completeExceptionally(IllegalStateException("context=null")) // 完成 future，抛出异常
            return future // 返回 future
        }

        // 获取支持的包名列表
        val packageNames = ConfigProvider.packageNames() // 获取支持的包名列表

        // 解析服务 intent
        val resolvedInfo: ResolveInfo? = packageNames
            .map { Intent().setComponent(ComponentName(it, "com.oplus.utrace.core.UTraceService")) }
            .firstNotNullOfOrNull { intent ->
                LogFacade.debug(
                    "UTrace.Sdk.Manager",
                    "bindServiceSyncInner() 当前尝试解析的intent为 $intent"
                )
                // Package names are tried in the order the config lists them; the first that
                // resolves to the fixed UTraceService component is used.
                resolveServiceInfo(intent)
            }

        // 打印解析结果
        if (LogFacade.isEnabled()) {
            LogFacade.debug(
                "UTrace.Sdk.Manager",
                "bindServiceSyncInner() resolvedInfo=$resolvedInfo" +
                    " serviceInfo=${resolvedInfo?.serviceInfo}" +
                    " metaData=${
                        resolvedInfo?.serviceInfo?.metaData?.run { "${size()}|$this" }
                    }"
            )
        }

        // 解析失败则返回异常 future
        if (resolvedInfo?.serviceInfo == null) {
            LogFacade.warn(
                "UTrace.Sdk.Manager", "bindServiceSyncInner() resolvedInfo?.serviceInfo==null"
            )
            future.completeExceptionally(RuntimeException("can't resolve service intent"))
            return future
        }

        val serviceInfo = resolvedInfo.serviceInfo
        // The package comes from the resolved service, and the check below requires its boolean
        // meta-data com.oplus.utrace.core.senddbs to be true; a missing bundle or key counts as
        // false.
        val packageName = serviceInfo.packageName

        // 检查服务是否声明支持发送 dbs
        if (serviceInfo.metaData?.getBoolean("com.oplus.utrace.core.senddbs", false) != true) {
            LogFacade.warn(
                "UTrace.Sdk.Manager",
                "bindServiceSyncInner() com.oplus.utrace.core.senddbs=false packageName=$packageName"
            ) // 如果未声明，返回异常
            future.completeExceptionally(UnsupportedOperationException("com.oplus.utrace.core.senddbs=false"))
            return future
        }

        // 尝试绑定服务
        val serviceConnection = runCatching {
            val serviceConnection = TraceServiceConnection(context, future) // 创建服务连接对象
            val bindIntent =
                Intent().setComponent(ComponentName(packageName, "com.oplus.utrace.core.UTraceService"))
            LogFacade.info("UTrace.Sdk.Manager", "bindServiceSyncInner() intent=$bindIntent") // 打印 intent
            context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE) // 绑定服务
            // Set once bindService returns without throwing, which lets unbind release this
            // binding later.
            serviceConnection.bound.set(true) // 标记已绑定
            // Ties this connection's unbind to the manager state, so an unbind from any path also
            // drops the cached service and connection.
            serviceConnection.unbindCallback = {
                traceService = null
                this@UTraceSdkManager.serviceConnection = null
            }
            serviceConnection // 返回连接对象
        }.onFailure {
            LogFacade.info(
                "UTrace.Sdk.Manager", "bindServiceSyncInner() bindService fails. exception=$it"
            ) // 打印绑定失败日志
            future.completeExceptionally(it) // 绑定异常时完成 future 并抛出异常
        }.getOrNull() // 获取连接对象（可能为 null）

        // Stored even when binding threw, in which case the field becomes null.
        this@UTraceSdkManager.serviceConnection = serviceConnection
        return future // 返回绑定结果的 future
    }

    /** 解析服务 intent（包含 metaData） */
    private fun resolveServiceInfo(intent: Intent): ResolveInfo? {
        // Returns null without a context; GET_META_DATA is requested so the senddbs flag can be
        // read from the result.
        val packageManager = context?.packageManager
        return packageManager?.resolveService(
            intent,
            PackageManager.ResolveInfoFlags.of(PackageManager.GET_META_DATA.toLong())
        )
    }

    /**
     * 关闭数据库连接
     */
    private fun closeDb() {
        // Only dbHelper is cleared, so the next ensureOpenDb keeps the existing writer object and
        // gives it a new database.
        val runCatching = runCatching {
            recordWriter?.stop()
            dbHelper?.close()
        }
        runCatching.onFailure {
            LogFacade.info("UTrace.Sdk.Manager", "closeDB() exception=$it")
        }
        dbHelper = null
    }

    /**
     * 调度下一轮窗口任务
     */
    private fun postWindowTask() {
        val nowMills = System.currentTimeMillis() // 获取当前系统时间
        val dbWindow: Long = SdkConfigHolder.config().dbWindowMillis() // 获取配置的数据库窗口 时长
        // Delay to the next multiple of dbWindow in epoch time plus 0 to 3000 ms of jitter.
        // Example: with a 3 600 000 ms window and now % window = 1 000 000, the delay is 2 600 000
        // ms plus up to 3 000 ms.
        val scheduleMills = dbWindow - nowMills % dbWindow + (0L..3000L).random() // 计算下次调度的延迟时间
        if (LogFacade.isEnabled()) {
            LogFacade.debug(
                "UTrace.Sdk.Manager",
                "postWindowTask() delay=${(scheduleMills.toFloat().div(1000 * 60))}min dbWindow=$dbWindow"
            )
        }
        // Because the cycle fires at or after the boundary, the database reopened by the next
        // record gets the new window's name.
        ioHandler.postDelayed(
            ::runWindowCycle,
            scheduleMills
        ) // 在 IO 线程中延迟执行窗口周期任务
    }

    /**
     * 执行一次窗口周期：关闭数据库、尝试发送数据库、再调度下一轮窗口任务
     */
    private fun runWindowCycle() {
        // The window's file is closed before it may be sent, and the next record reopens a
        // database named for the new window.
        closeDb() // 关闭当前的数据库连接

        trySendWindow()

        // Rescheduled whether or not anything was sent; the chain ends only when the IO looper
        // quits.
        postWindowTask()
    }

    /**
     * 尝试在窗口内发送数据（按配置判断）
     */
    private fun trySendWindow() {
        val sdkConfig = SdkConfigHolder.config() // 获取 SDK 配置
        val sendWindow = sdkConfig.sendWindowMillis() // 获取发送窗口时间
        val nowMills = System.currentTimeMillis() // 获取当前系统时间毫秒数
        // Sends at most once per sendWindow bucket of epoch time. Example: with sendWindow 86 400
        // 000, a send in bucket 19 000 blocks further sends until now / sendWindow reaches 19 001;
        // lastSendTime starting at 0 lets the first eligible cycle send.
        val canSend = lastSendTime / sendWindow != nowMills / sendWindow // 判断当前是否可以发送
        LogFacade.info(
            "UTrace.Sdk.Manager", "processWindowTask() sendWindow=$sendWindow canSend=$canSend"
        ) // 打印发送窗口与是否可以发送
        if (!canSend) return // 如果当前不可发送，直接返回

        val elapsedRealtime = SystemClock.elapsedRealtime() // 获取设备自启动以来的毫秒数
        val bootDelay = sdkConfig.bootDelayMillis() // 获取启动后延迟的发送时间
        // Sending is skipped early after boot; lastSendTime stays unchanged, so a later cycle in
        // the same bucket tries again.
        if (elapsedRealtime < bootDelay) {
            LogFacade.info(
                "UTrace.Sdk.Manager",
                "processWindowTask() won't send files within ${bootDelay / (1000 * 60)}min from boot. elapse=${
                    elapsedRealtime.toFloat().div(1000 * 60)
                }min"
            ) // 如果设备启动不久，不发送并返回
            return
        }

        // Both fields are updated on the IO thread before the IPC task is posted; sendPendingDbs
        // later reads sendBoundDbName, the name of the database closeDb just closed.
        lastSendTime = nowMills // 更新上次发送时间为当前时间
        sendBoundDbName = currentDbName // 记录刚关闭窗口的数据库名称

        ipcHandler.post {
            // nowMills is passed through so the expiry bound is measured from the cycle time, not
            // from when the IPC thread runs the task.
            processWindow(nowMills) // 发送，处理窗口内的待发送数据
        }
    }

    /**
     * 处理窗口，包括发送和删除数据库
     */
    private fun processWindow(nowMills: Long) {
        // Checked again because uninit may have run since the post.
        if (shutdown.get()) {
            // 已经 shutdown，直接返回
            LogFacade.info("UTrace.Sdk.Manager", "processWindowTask() already shutdown")
            return
        }

        val dbDir = getDbDir(context)
        if (dbDir == null) {
            // 数据库路径为 null，打印日志并返回
            LogFacade.debug("UTrace.Sdk.Manager", "processWindowTask() dbDir=null")
            return
        }

        // Sending runs before expiry cleanup, so an expired file that is still pending is offered
        // to the service once before it is deleted.
        sendPendingDbs(dbDir)

        deleteExpiredDbs(dbDir, nowMills) // 删除过期的数据库文件
    }

    /**
     * 查找并发送待发送的数据库
     */
    private fun sendPendingDbs(dbDir: File) {
        // The base names are compared as strings. This orders windows chronologically only because
        // every stamp is zero-padded and follows the same prefix. Files of windows later than
        // sendBoundDbName are left alone. sendBoundDbName is the name of the window closed just
        // before this runs, so its file is included. listFiles returns null when the directory cannot
        // be read, and the empty check below covers that.
        val pendingDBFiles = dbDir.listFiles { it: File -> // 获取待发送的数据库文件列表
            // 判断文件是否为待发送的数据库文件
            // 以前缀开头且基础名不大于轮转时记录的数据库名称
            it.name.startsWith(dbPrefix) && SdkUtils.dbBaseName(it) <= sendBoundDbName
        }
        LogFacade.info("UTrace.Sdk.Manager", "sendDBs() pendingDBFiles=${pendingDBFiles?.map { it.name }}") // 打印待发送的数据库文件列表

        // With nothing pending the service is never bound.
        if (pendingDBFiles.isNullOrEmpty()) {
            // 为空，直接返回
            return
        }

        val allPdf_s_FilesMap =
            mutableMapOf<String, ParcelFileDescriptor>() // 创建 Map，用于存储所有的 ParcelFileDescriptor 对象

        // Only .db files are opened and sent; other files that passed the filter are not sent but
        // can still be deleted below.
        pendingDBFiles.filter {
            // 过滤出扩展名为 .db 的文件
            it.name.endsWith(".db")
        }.forEach { dbFile ->
            // 遍历处理每个数据库文件
            val result = runCatching {
                // A file that cannot be opened is logged and skipped; the others are still sent.
                ParcelFileDescriptor.open(
                    dbFile, ParcelFileDescriptor.MODE_READ_ONLY
                )
            } // 尝试打开数据库文件并创建 ParcelFileDescriptor
            result.onFailure {
                LogFacade.info(
                    "UTrace.Sdk.Manager", "sendDBs() open file error. file=$dbFile exception=$it"
                ) // 打印打开文件失败的日志
            }
            result.getOrNull()?.also { // 如果成功创建 ParcelFileDescriptor
                allPdf_s_FilesMap[dbFile.name] = it // 将文件名和对应的 ParcelFileDescriptor 对象保存到 Map 中
            }
        }

        if (LogFacade.isEnabled()) {
            val fdKeys = allPdf_s_FilesMap.keys // 获取所有文件名键
            LogFacade.debug("UTrace.Sdk.Manager", "sendDBs() fds=$fdKeys") // 打印所有文件名
        }

        val bundle = Bundle() // 创建一个 Bundle 对象
        val fds = Bundle() // 创建一个存放数据库文件描述符的 Bundle 对象
        // Each descriptor is keyed by its file name, which is what the service reports back in
        // received_dbs.
        allPdf_s_FilesMap.forEach { it: Map.Entry<String, ParcelFileDescriptor> ->
            // 遍历所有文件描述符
            fds.putParcelable(it.key, it.value) // 将文件描述符加入 bundle
        }
        bundle.putBundle("send_dbs", fds) // 将文件描述符 bundle 放入主 bundle 中

        // Returns null when binding fails or both attempts throw.
        val recvBundle = sendTraceFilesWithRetry(bundle) // 发送数据库文件并接收返回数据
        if (LogFacade.isEnabled()) {
            LogFacade.debug(
                "UTrace.Sdk.Manager",
                "sendDBs() recvBundle=${recvBundle?.size()}|$recvBundle"
            ) // 打印接收到的返回数据大小及内容
        }

        val receivedDBs = recvBundle?.getStringArrayList("received_dbs") // 获取接收的数据库文件名列表
        LogFacade.info("UTrace.Sdk.Manager", "sendDBs() receivedDBs=$receivedDBs") // 打印接收的文件名列表

        // Descriptors are closed whatever the outcome of the send.
        allPdf_s_FilesMap.values.forEach {
            // 遍历并关闭所有文件描述符
            runCatching {
                it.close() // 关闭文件描述符
            }
        }

        // A file counts as received when the reply lists its exact name or its base name plus .db,
        // so files sharing a received database's base name are deleted with it. Without a reply
        // nothing is deleted and the files stay for a later send.
        val dbList = pendingDBFiles.filter {
            // 过滤出本次完成发送的数据库文件
            receivedDBs?.contains(it.name) == true || receivedDBs?.contains("${SdkUtils.dbBaseName(it)}.db") == true
        }
        dbList.forEach {
            // 遍历并删除发送完成的数据库文件
            LogFacade.info("UTrace.Sdk.Manager", "sendDBs() send complete, delete now: $it") // 打印删除操作
            it.delete() // 删除数据库文件
        }

        // Passed on as is, null included when no reply came.
        val sdkConfig = recvBundle?.getBundle("sdk_config") // 获取 SDK 配置
        SdkConfigHolder.applyConfig(
            sdkConfig,
            "sendDBs",
        )
    }

    /**
     * 删除过期数据库文件
     */
    private fun deleteExpiredDbs(dbDir: File, nowMills: Long) {
        // Example: nowMills = 1 000 000 000 and expireWindow = 100 000 000 give a bound of 900 000
        // 000; a file whose name stamp or modification time is below it is deleted.
        val expireWindow = SdkConfigHolder
            .config()
            .expireWindowMillis()

        // 过期界限（当前时间 - 过期时间）
        val expiredBound = nowMills - expireWindow

        // 计数器
        var totalCount = 0
        // totalCount grows inside the listFiles filter, so it counts every directory entry
        // checked; the filter does not check the prefix, so files of any prefix in the directory
        // can be deleted.
        var deleteCount = 0
        var failedCount = 0

        // 获取待删除的文件
        dbDir.listFiles { dbFile: File ->
            totalCount++
            isExpiredDb(expiredBound, dbFile)
        }?.forEach {
            // 执行删除操作
            runCatching {
                // A false result from delete() counts as failed, as does an exception.
                it.delete().also { result ->
                    if (result) {
                        deleteCount++
                    } else {
                        failedCount++
                    }
                    LogFacade.info(
                        "UTrace.Sdk.Manager",
                        "deleteExpiredDBs() delete file=$it deleted=$result"
                    )
                } // 执行删除操作，并计数
            }.onFailure { exception ->
                LogFacade.info(
                    "UTrace.Sdk.Manager",
                    "deleteExpiredDBs() delete file=$it exception=$exception"
                ) // 打印删除失败的日志
                failedCount++  // 增加失败计数
            }
        }

        // 打印日志，显示删除文件的统计信息
        LogFacade.info(
            "UTrace.Sdk.Manager",
            "deleteExpiredDBs() expireWindow=${expireWindow} total=$totalCount deleted=$deleteCount failed=$failedCount"
        )
    }

    /**
     * 判断某个数据库文件是否已过期
     */
    private fun isExpiredDb(expiredBound: Long, file: File): Boolean {
        // 判断文件是否为过期的数据库文件
        val expiredByTimestamp = runCatching {
            // 判断文件名中的时间戳是否小于过期界限
            // 文件名格式：<前缀>_yyyy_MM_dd_HH_mm.db
            val lastDotIndex = file.name.lastIndexOf('.')
            // The 16 characters before the last dot are the yyyy_MM_dd_HH_mm window stamp. A name
            // without a dot or too short makes substring throw, and an unparsable stamp makes
            // parse throw; either only disables this test, leaving the modification-time test.
            val dbTimescale = file.name.substring(lastDotIndex - 16, lastDotIndex)
            (dbNameParser.parse(dbTimescale)?.time ?: 0L) < expiredBound
        }.onFailure {
            // 如果判断失败，记录日志并忽略该文件
            LogFacade.info(
                "UTrace.Sdk.Manager",
                "deleteExpiredDB() expiredByTs exception=$it"
            )
        }.getOrDefault(false)

        // lastModified() returns 0 for a missing file, which always counts as expired here.
        val expiredByFileTime = runCatching {
            // 判断文件的最后修改时间是否小于过期界限
            file.lastModified() < expiredBound
        }.onFailure {
            // 如果判断失败，记录日志并忽略该文件
            LogFacade.info(
                "UTrace.Sdk.Manager",
                "deleteExpiredDB() expiredByFt exception=$it"
            )
        }.getOrDefault(false)

        // 时间戳或文件修改时间任一小于过期界限，则认为该文件已过期，返回 true
        return expiredByTimestamp || expiredByFileTime
    }

    /**
     * 初始化数据库前缀（包含宿主与模块名）
     */
    private fun initDbPrefix(context: Context) {
        // Built on the first record; a blank result is recomputed on the next one.
        if (dbPrefix.isBlank()) {
            // The module name from SdkUtils is preferred over UTraceApp.moduleName; the channel
            // pair supplies the host and module parts of the prefix.
            dbPrefix = (SdkUtils.currentModuleName() ?: UTraceApp.moduleName).let {
                // 构建前缀（包含宿主与模块名）
                val (moduleName, host) = TraceUtils.buildChannelNames(context, it, false) // 构建通道名称（包含宿主名）
                "${host}_${moduleName}"  // 构建前缀
            }
        }
    }

    /**
     * 确保数据库和写入线程已经打开
     */
    private fun ensureOpenDb(context: Context) {
        // Both are set while the window's database is open; after closeDb dbHelper is null, so the
        // next record reopens with the current window's name.
        if (recordWriter != null && dbHelper != null) {
            return // 如果数据库和写入线程已经存在，则直接返回
        }

        val dbDir = getDbDir(context)
        if (dbDir == null) {
            // 数据库路径为 null，打印日志并返回
            LogFacade.debug("UTrace.Sdk.Manager", "ensureOpenDB() dbDir=null")
            return
        }

        val result = runCatching {
            val nowMills = System.currentTimeMillis() // 获取当前系统时间
            val dbWindow: Long = SdkConfigHolder.config().dbWindowMillis() // 获取配置的数据库窗口 时长
            // The window start is floored in epoch milliseconds, while the name is formatted in
            // the default time zone. Example: with a 900 000 ms window in a zone with a whole-hour
            // offset, a record at 10:37 local time maps to the 10:30 window and a name ending in
            // _10_30.
            val currentWindowStart = nowMills - (nowMills % dbWindow)
            val windowDbName = dbNameFormat.format(Date(currentWindowStart)) // 获取当前窗口的数据库名称
            currentDbName = "${dbPrefix}_${windowDbName}" // 构建当前窗口的数据库名称
            val dbFileName = "$currentDbName.db" // 构建数据库文件名称
            val dbPathFile = File(dbDir, dbFileName) // 构建数据库文件路径
            val dbPath = dbPathFile.absolutePath // 获取数据库文件路径
            // 新数据库连接
            val cDBHelper = DbOpenHelper(context, dbPath) // 构建数据库连接

            // An existing writer kept by closeDb is switched to the new database instead of being
            // rebuilt.
            val writer = recordWriter
            if (writer == null) {
                // 创建新的写入器
                recordWriter = DbRecordWriter(
                    cDBHelper.writableDatabase, ioLooper, 100, 20
                )
            } else {
                // 替换现有写入器的数据库连接
                writer.replaceDatabase(cDBHelper.writableDatabase)
            }
            LogFacade.info(
                "UTrace.Sdk.Manager", "ensureOpenDB() dbPathFile=$dbPathFile dbWindow=$dbWindow"
            ) // 打印数据库文件路径及窗口大小

            // 关闭旧的数据库连接
            runCatching {
                // The writer is moved to the new connection before the old helper closes, so it
                // never points at a closed database; after closeDb dbHelper is already null and
                // this does nothing.
                dbHelper?.close()
            }.onFailure {
                // 关闭旧数据库失败，打印日志
                LogFacade.info(
                    "UTrace.Sdk.Manager", "ensureOpenDB() close previous db fails. exception=$it"
                )
            }
            // Only set on success; if anything above throws, dbHelper keeps its value and the next
            // record retries the open.
            dbHelper = cDBHelper
        }.onFailure {
            LogFacade.infoWithThrowable(
                "UTrace.Sdk.Manager", "ensureOpenDB() create db fails. exception=$it", it
            )
        }
    }

    // --- 辅助函数 ---

    /** 获取数据库存储目录 */
    private fun getDbDir(context: Context?): File? {
        // Cached after the first non-null context; the mkdirs result is not checked.
        if (dbDir == null) {
            dbDir =
                context?.let { File(it.filesDir, "utrace/sdk/records").apply { mkdirs() } } // context 为 null 时结果为 null
        }
        return dbDir // 直接返回结果
    }

    /**
     * 带重试机制的发送数据库操作
     * @param bundle 发送数据的 Bundle
     * @return 返回服务响应的 Bundle 或 null，失败时支持重试
     */
    private fun sendTraceFilesWithRetry(bundle: Bundle): Bundle? {
        // 第一次尝试发送
        return runCatching {
            // Only an exception triggers the retry. A failed bind returns null without throwing,
            // and that null is returned as is. Before the retry, the connection state is cleared
            // so that bindServiceSync performs a fresh bind.
            bindServiceSync()?.sendTraceFiles(bundle) // 直接尝试发送
        }.onFailure { // 如果发送失败
            LogFacade.infoWithThrowable(
                "UTrace.Sdk.Manager",
                "invokeSendTraceFiles() fails. exception=$it",
                it
            ) // 打印失败日志

            // 清理连接状态并重新绑定服务
            serviceConnection?.unbind() // 解绑服务连接
            traceService = null  // 清空服务对象
            serviceConnection = null // 清空连接对象
        }.recover {
            // 尝试重新绑定并重试发送
            runCatching {
                // The retry binds anew; if it also throws, the connection is dropped again and
                // null is returned, leaving the files on disk for a later send window.
                bindServiceSync()?.sendTraceFiles(bundle) // 再次尝试发送
            }.onFailure { // 如果重试发送也失败
                LogFacade.infoWithThrowable(
                    "UTrace.Sdk.Manager",
                    "invokeSendTraceFiles() retrial fails. exception=$it",
                    it
                ) // 打印失败日志
                serviceConnection?.unbind() // 解绑服务连接
                traceService = null  // 清空服务对象
                serviceConnection = null // 清空连接对象
            }.getOrNull() // 返回最终的发送结果（如果成功，则返回），否则返回 null
        }.getOrNull() // 如果发送成功，则返回发送结果，否则返回 null
    }

    /**
     * Bridges the framework's connection callbacks, which arrive on the main thread, to the future
     * that bindServiceSync waits on, and owns the release of one binding.
     */
    internal class TraceServiceConnection(
        private val context: Context,
        private val future: CompletableFuture<IUTraceInterface>
    ) : ServiceConnection {

        /**
         * getAndSet in unbind makes the release happen once even when the IPC thread and a
         * callback call it concurrently.
         */
        val bound = AtomicBoolean(false)

        /**
         * Default no-op so unbind works before bindService installs the real callback.
         */
        private object EmptyCallback : () -> Unit {
            override fun invoke() {}
        }

        // unbind 回调函数
        var unbindCallback: () -> Unit = EmptyCallback

        // 解绑服务
        fun unbind() {
            if (bound.getAndSet(false)) {
                LogFacade.debug(
                    "UTrace.Sdk.Manager", "unbindService()"
                )
                runCatching {
                    context.unbindService(this)
                }.onFailure {
                    LogFacade.debug(
                        "UTrace.Sdk.Manager", "unbindService() exception=$it"
                    )
                }
                // Runs only on the first unbind, after unbindService, even when unbindService
                // threw.
                unbindCallback()
            }
        }

        /**
         * The future fails so that the waiting bindServiceSync returns at once instead of timing
         * out. The binding is then dropped.
         */
        override fun onNullBinding(name: ComponentName) {
            super.onNullBinding(name)
            LogFacade.info(
                "UTrace.Sdk.Manager", "onNullBinding() name=$name"
            )
            future.completeExceptionally(RuntimeException("null binding"))
            unbind()
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            LogFacade.info(
                "UTrace.Sdk.Manager", "onServiceConnected() name=$name service=$service"
            )
            val asInterface = IUTraceInterface.Stub.asInterface(service)
            // Completing an already completed future has no effect, so only the first outcome
            // reaches bindServiceSync.
            future.complete(asInterface)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            LogFacade.info(
                "UTrace.Sdk.Manager", "onServiceDisconnected() name=$name"
            )
            // After a successful connection the future is already complete and this has no effect;
            // unbind then clears the manager's service so the next send binds again.
            future.completeExceptionally(RuntimeException("disconnected"))
            unbind()
        }
    }
}

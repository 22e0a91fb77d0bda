/*
 * Exposes a content provider whose only working entry point is call(). It lets callers that hold a
 * custom permission and pass a signature whitelist start and stop observation tasks, and ask
 * whether an app's task is in a flexible window. Starting a task builds a bundle that carries a
 * Messenger backed by the main looper; the task manager posts status messages to it, and the
 * handler relays each one to the caller's own provider by authority. TaskAuthorityManager links
 * each task key to that authority: handleStart binds it after the task starts, forwardToClient
 * looks it up, and finish or stop messages unbind it. The standard query, insert, update, delete
 * and getType operations are inert.
 */
package com.oplus.ixvitor.providers

import android.app.ActivityManager
import android.app.OplusActivityManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import app.launch.ObserveCommonUtils
import app.launch.ObserveLog
import app.launch.ObserveUtils
import app.observe.config.ConfigInfoManager
import app.observe.config.ObserveConfigManager
import app.task.ObserveTaskManager
import app.task.TaskAuthorityManager
import com.coloros.commons.LogUtil
import com.coloros.commons.ixvitor.task.ObserveCommonConfigManager
import com.oplus.flexiblewindow.FlexibleWindowManager
import java.security.MessageDigest
import ixvitor.task.ObserveManager

class ObserveProvider : ContentProvider() {

    companion object {
        private const val TAG: String = "ObserveProvider"
        private const val PERMISSION_OBSERVE_PROVIDER = "com.oplus.ixvitor.permission.OBSERVE_PROVIDER"
        /**
         * Entries use the same format that byte2HexFormatted produces, colon-separated uppercase
         * hex pairs of a SHA-1 digest, so a computed signature is compared to them by plain string
         * equality.
         */
        private val AUTHORITY_PKG_NAME_SIGNATURE = arrayOf(
            "DA:0F:94:7F:22:8D:71:4D:58:AE:BC:56:72:2F:AA:36:E7:EE:57:86",
            "0D:B7:47:CB:7A:58:65:BE:EF:9A:8F:6E:07:65:E6:CC:03:99:8A:A9",
        )
    }

    /**
     * 接收任务状态消息,并转发给调用方的 provider
     */
    private val clientMessenger: Messenger = Messenger(
        object : Handler(Looper.getMainLooper()) {
            // Runs on the main thread because the handler uses the main looper; codes 0 to 4 each
            // map to a callback method name on the client provider, and any other code goes to the
            // default Handler behaviour.
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    0 -> {
                        forwardToClient("onObserveSuccess", msg.data)
                    }

                    1 -> {
                        forwardToClient("onObserveUpdate", msg.data)
                    }

                    2 -> {
                        forwardToClient("onObserveFail", msg.data)
                    }

                    3 -> {
                        forwardToClient("onObserveFinish", msg.data)
                        // Unbinding comes after forwarding because forwardToClient resolves the
                        // client authority through the binding; in the reverse order the final
                        // callback would be skipped as having no authority.
                        TaskAuthorityManager.unbind(msg.data.getString("taskKey"))
                    }

                    4 -> {
                        forwardToClient("onObserveStop", msg.data)
                        TaskAuthorityManager.unbind(msg.data.getString("taskKey"))
                    }

                    else -> super.handleMessage(msg)
                }
            }
        }
    )

    /**
     * 开启观察任务
     */
    private fun handleStart(extras: Bundle?): Bundle {
        if (extras == null) {
            ObserveLog.error(TAG, "handleStart: extras is null")
            return createErrorResult("invalid_args")
        }

        // The authority is where later status callbacks are sent, so a start without it is refused
        // before any task exists.
        val clientAuthority = extras.getString("clientAuthority")
        if (clientAuthority.isNullOrEmpty()) {
            ObserveLog.error(TAG, "handleStart: clientAuthority is empty, cannot callback")
            return createErrorResult("clientAuthority is empty, cannot callback")
        }

        // 构造给 ObserveTaskManager 的 Bundle
        val startExtras = buildStartBundle(extras)
        ObserveLog.debug(TAG, "handleStart: clientAuthority=$clientAuthority, startExtras=$startExtras")

        context ?: return createErrorResult("no_context")

        return runCatching {
            // The task key returned by startTask is bound to the authority only once the start
            // succeeds; an exception from either call becomes an error bundle whose result begins
            // with start_failed.
            val taskKey = ObserveTaskManager.getOrCreate().startTask(startExtras)
            TaskAuthorityManager.bind(taskKey, clientAuthority)
            createSuccessResult()
        }.getOrElse { ex ->
            ObserveLog.error(TAG, "handleStart: startTask failed ${ex.message}")
            createErrorResult("start_failed:${ex.message}")
        }
    }

    /**
     * 构建启动任务所需的 extras
     */
    private fun buildStartBundle(extras: Bundle) = Bundle().apply {
        // A missing targetTaskId becomes -1; string fields are copied only when present and
        // non-empty, and the component only when it reads as a ComponentName, so absent keys never
        // reach the task manager.
        putInt(
            "targetTaskId",
            extras.getInt("targetTaskId", -1)
        )

        extras.getParcelable("targetComponent", ComponentName::class.java)
            ?.let { component ->
                putParcelable("targetComponent", component)
            }

        extras.getString("observeType")
            ?.takeIf { it.isNotEmpty() }
            ?.let { type ->
                putString("observeType", type)
            }

        extras.getString("targetUrl")
            ?.takeIf { it.isNotEmpty() }
            ?.let { url ->
                putString("targetUrl", url)
            }

        extras.getString("appid")
            ?.takeIf { it.isNotEmpty() }
            ?.let { appid ->
                putString("appid", appid)
            }

        extras.getString("jobNo")
            ?.takeIf { it.isNotEmpty() }
            ?.let { jobNo ->
                putString("jobNo", jobNo)
            }

        // A caller-supplied task key is kept, otherwise a new one is generated, so the key seen in
        // callback data is the one to pass to stopObserve.
        val taskKey = extras.getString("taskKey")
            ?: extras.getString("taskKey")
            ?: ObserveCommonUtils.generateTaskKey()
        putString("taskKey", taskKey)
        // The messenger lets the task manager post status messages back to the handler of
        // clientMessenger.
        putParcelable("messenger", clientMessenger)
    }

    /**
     * 结束观察任务
     */
    private fun handleStop(extras: Bundle?): Bundle {
        // Only the task key is passed on and any other extras are dropped; a null bundle or an
        // empty key yields invalid_args.
        val taskKey = extras?.getString("taskKey")
        if (taskKey.isNullOrEmpty()) {
            ObserveLog.error(TAG, "handleStop: invalid taskKey, extras=$extras")
            return createErrorResult("invalid_args")
        }

        context ?: return createErrorResult("no_context")

        val stopExtras = Bundle().apply {
            putString("taskKey", taskKey)
        }

        return runCatching {
            ObserveTaskManager.getOrCreate().stopTask(stopExtras)
            createSuccessResult()
        }.getOrElse { e ->
            ObserveLog.error(TAG, "handleStop: stopTask failed ${e.message}")
            createErrorResult("stop_failed:${e.message}")
        }
    }

    /**
     * 判定某个app是不是在小窗状态
     */
    private fun handleWindow(extras: Bundle?): Bundle {
        val targetPkg = extras?.getString("targetPkg")
        if (targetPkg.isNullOrEmpty()) {
            ObserveLog.error(TAG, "handleWindow: invalid call pkg, extras=$extras")
            return createErrorResult("invalid_args")
        }

        // The target package, not just the caller, must also pass the signature whitelist, so the
        // query only answers for whitelisted apps; others get caller_rejected.
        if (!isCallerAllowed(targetPkg)) {
            ObserveLog.error(TAG, "handleWindow: reject target pkg=$targetPkg, extras=$extras")
            return createErrorResult("caller_rejected")
        }

        val inFlexibleWindow = isInFlexibleWindow(targetPkg)
        ObserveLog.debug(
            TAG,
            "handleWindow: pkg=$targetPkg inFlexibleWindow=$inFlexibleWindow extrasKeys=${extras?.keySet()}"
        )
        val result = createSuccessResult()
        result.putBoolean("inFlexibleWindow", inFlexibleWindow)
        return result
    }


    /**
     * 校验权限与调用方签名后,按方法名分发请求
     */
    override fun call(
        method: String,
        arg: String?,
        extras: Bundle?
    ): Bundle? {
        // The package name is resolved before the permission check so that rejections can be
        // logged with it.
        val fromPkg = callingPackageSafely()
        // A null context also fails this comparison, so the call is then refused with
        // no_permission.
        if (context?.checkCallingPermission(PERMISSION_OBSERVE_PROVIDER) != PackageManager.PERMISSION_GRANTED) {
            ObserveLog.error(TAG, "call: permission denied for pkg=$fromPkg")
            return createErrorResult("no_permission")
        }
        if (!isCallerAllowed(fromPkg)) {
            ObserveLog.error(TAG, "call: reject caller pkg=$fromPkg")
            return createErrorResult("caller_rejected")
        }

        ObserveLog.debug(TAG, "call: method=$method, arg=$arg, extrasKeys=${extras?.keySet()} fromPkg=$fromPkg")

        // Unknown method names return null rather than an error bundle; each handled method
        // returns a bundle whose result key holds success or an error text.
        return when (method) {
            "startObserve" -> handleStart(extras)
            "stopObserve" -> handleStop(extras)
            "isInFlexibleWindow" -> handleWindow(extras)
            else -> null
        }
    }

    /**
     * 判断调用方是否允许访问 ObserveProvider
     */
    private fun isCallerAllowed(pkgName: String?): Boolean {
        if (pkgName.isNullOrEmpty()) {
            ObserveLog.error(TAG, "isCallerAllowed: pkg empty")
            return false
        }

        // A package whose signature cannot be read gives null, which is not in the list, so it is
        // rejected.
        val callerSignature = getCallerSignature(pkgName)
        val allowed = AUTHORITY_PKG_NAME_SIGNATURE.contains(callerSignature)
        if (!allowed) {
            ObserveLog.error(
                TAG,
                "isCallerAllowed:pkgName:$pkgName signature=$callerSignature not in whitelist"
            )
        }
        return allowed
    }

    /**
     * 将任务回调转发给绑定的客户端 provider
     */
    private fun forwardToClient(method: String, data: Bundle) {
        // Callbacks for a task key with no bound authority, for example after a finish or stop
        // message has already unbound it, are logged and dropped.
        val taskKey = data.getString("taskKey")
        val clientAuthority = TaskAuthorityManager.getAuthority(taskKey)
        if (clientAuthority == null) {
            ObserveLog.error(
                TAG,
                "forwardToClient: authority missing, skip. method=$method taskKey=$taskKey dataKeys=${data.keySet()}"
            )
            return
        }

        val uri = Uri.parse("content://$clientAuthority")

        ObserveLog.debug(TAG, "forwardToClient: uri=$uri method=$method data$data")
        // A failed remote call is only logged; the handler goes on with the next message.
        runCatching {
            // 远程调用客户端 provider 的 call() 方法
            context?.contentResolver?.call(uri, method, null, Bundle(data))
        }.onSuccess {
            ObserveLog.debug(TAG, "forwardToClient: success method=$method")
        }.onFailure { e ->
            ObserveLog.error(TAG, "forwardToClient: failed method=$method err=${e.message}")
        }
    }

    private fun createSuccessResult(): Bundle = Bundle().apply {
        putString("result", "success")
    }

    /**
     * Error and success share the result key, so clients tell them apart by comparing it to
     * success.
     */
    private fun createErrorResult(error: String): Bundle = Bundle().apply {
        putString("result", error)
    }

    /**
     * 安全地获取调用方的包名
     */
    private fun callingPackageSafely(): String? {
        return runCatching {
            // A UID shared by several packages maps to more than one name; only the first one
            // returned is used for the log and the whitelist check.
            val uid = Binder.getCallingUid()
            context?.packageManager?.getPackagesForUid(uid)?.firstOrNull()
        }.getOrElse { e ->
            ObserveLog.error(TAG, "callingPackageSafely: ${e.message}")
            null
        }
    }

    private fun getCallerSignature(pkgName: String?): String? {
        if (pkgName.isNullOrEmpty()) {
            ObserveLog.error(TAG, "getCallerSignature: pkgName is empty")
            return null
        }
        return runCatching {
            val callerPkgInfo = context?.packageManager?.getPackageInfo(
                pkgName, PackageManager.GET_SIGNATURES
            )
            val signatures = callerPkgInfo?.signatures
            if (signatures.isNullOrEmpty()) {
                ObserveLog.error(TAG, "getCallerSignature: no signatures found for $pkgName")
                // This return leaves getCallerSignature itself, because runCatching is inline, so
                // no digest is attempted.
                return null
            }
            // Only the first signature is hashed; for example, a digest starting with bytes 0x0A
            // and 0xFF is formatted as 0A:FF and then matched against the whitelist.
            val sigHash = MessageDigest.getInstance("SHA1").digest(signatures[0].toByteArray())
            byte2HexFormatted(sigHash)
        }.getOrElse { e ->
            ObserveLog.error(TAG, "getCallerSignature: failed to get signature for $pkgName, error=${e.message}")
            null
        }
    }

    private fun byte2HexFormatted(arr: ByteArray): String {
        val str = StringBuilder(arr.size * 2)
        var i = 0
        while (i < arr.size) {
            // Masking with 0xff turns a negative byte such as -1 into 255, giving ff instead of
            // the sign-extended ffffffff; a single digit such as a for 10 is padded to 0a.
            var h = Integer.toHexString(arr[i].toInt() and 0xff)
            val l = h.length
            if (l == 1) h = "0$h"
            str.append(h.uppercase())
            // The separator goes only between pairs, so n bytes yield 3n-1 characters.
            if (i < arr.size - 1) str.append(':')
            i++
        }
        return str.toString()
    }

    /**
     * 查询指定应用的任务是否处于 flexible window 状态 4
     */
    private fun isInFlexibleWindow(pkgName: String?): Boolean {
        // Int.MAX_VALUE asks for all running tasks, and the loop returns true at the first task
        // whose top activity belongs to pkgName and whose flexible window state equals 4; tasks
        // without a top activity or package name are skipped.
        val listTask: MutableList<ActivityManager.RunningTaskInfo> =
            OplusActivityManager().getRunningTasks(Int.MAX_VALUE)
        val mWindowManager = FlexibleWindowManager.getInstance()
        listTask.forEach { task ->
            val topActivity = task?.topActivity ?: return@forEach
            val tpn = topActivity.packageName ?: return@forEach
            if (tpn == pkgName) {
                val state = mWindowManager.getFlexibleWindowState(task)
                if (state == 4) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * The provider stores no rows, so these operations return null or zero and all real work goes
     * through call().
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun getType(uri: Uri): String? = null

    override fun onCreate(): Boolean {
        ObserveLog.debug(
            TAG,
            "onCreate: authority=com.oplus.ixvitor.provider.observe, " +
                "ctx=${context?.packageName}, app=${context?.applicationContext}"
        )

        // Without a context nothing is initialised, yet true is still returned so the provider
        // counts as loaded.
        val appCtx = context?.applicationContext ?: return true

        // Debugging, the shared app context, the configuration managers and the task manager are
        // set up with the application context before the log switch observer is registered.
        ObserveManager.initDebugger(appCtx)
        ObserveUtils.initAppContext(appCtx)
        ObserveConfigManager.init(appCtx)
        ConfigInfoManager.init(appCtx)
        ObserveCommonConfigManager.init(appCtx)
        ObserveTaskManager.getOrCreate(appCtx)
        LogUtil.registerLogSwitchObserver(appCtx)

        return true
    }
}

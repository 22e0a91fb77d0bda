/*
 * Runs page analysis on apps shown in the focused window or in floating and split windows, and
 * hands every outcome to a caller-supplied `PageResult` block. The rule-based path resolves the
 * target package, reads its version name and gets a rule flow from `RuleManager` on a background
 * scope. For each emitted rule it builds a command string with `RuleParamUtil` and starts a crawl
 * through `OplusFavoriteHelper`, with an `AnalysisCallback` that delivers results. The HTML and
 * reflection paths skip rules and start crawls directly. The image path suspends on a
 * `ViewExtractSDK` callback under a timeout. Callers must call `init` before `instance()`, and
 * must not use an instance after `destroy`, which clears its context and cancels its scope.
 */
package com.oplus.smartanalysis

import android.annotation.SuppressLint
import android.app.assist.AssistStructure
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.OplusWindowManager
import com.oplus.app.OplusWindowInfo
import com.oplus.direct.OplusDirectFindCmds
import com.oplus.favorite.OplusFavoriteHelper
import com.oplus.os.OplusBuild
import com.oplus.smartanalysis.bean.OplusWindowInfoWrapper
import com.oplus.smartanalysis.bean.PageResult
import com.oplus.smartanalysis.callback.AnalysisCallback
import com.oplus.smartanalysis.rule.RuleManager
import com.oplus.smartanalysis.rule.db.Rule
import com.oplus.smartanalysis.util.RuleParamUtil
import com.oplus.smartanalysis.util.getVersionName
import com.oplus.viewextract.ViewExtractSDK
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Only `init` in the companion can build this class, so one shared instance serves the whole
 * process until `destroy` releases it.
 */
class SmartAnalysis private constructor(ctx: Context) {

    /**
     * Supplies rule flows keyed by package name and version name, in local-only, local-first or
     * default form.
     */
    private val ruleManager = RuleManager(ctx)

    /**
     * Coroutines
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Nullable so that `destroy` can drop it; the retrieval methods dereference it with `!!`, so
     * they need a live instance.
     */
    private var context: Context? = ctx.applicationContext

    /**
     * Package name of the app using this class; the multi-window loops skip windows owned by it so
     * the caller never crawls itself.
     */
    private val requester: String = ctx.packageName

    /**
     * Main-thread handler: crawl start failures are posted through it, and every
     * `AnalysisCallback` receives it to deliver results.
     */
    private val handler = Handler(Looper.getMainLooper())

    private fun onCreate() {

    }

    /**
     * Find all visible main window info
     */
    private fun findAllVisibleMainWindowInfo(): List<OplusWindowInfo> {
        // Builds a new `OplusWindowManager` on each call rather than keeping one.
        return OplusWindowManager().allVisibleWindowInfo
    }


    /**
     *     focus window：The object of analysis is focus window
     *     multi window：The object of analysis is multi window
     */

    fun retrieveHtmlInfo(
        packageName: String = "",
        className: String = "",
        onlyFocusWindow: Boolean = true,
        enhance: Boolean = false,
        block: PageResult.() -> Unit
    ) {
        // Forwards to the four-argument overload, which chooses the target windows and starts the
        // HTML crawl.
        retrieveHtmlInfo(packageName, onlyFocusWindow, enhance, block)
    }

    /**
     * In focus mode it analyzes one package, the one owning the focused window. Otherwise it
     * analyzes each distinct floating or split window package except `requester`, and every one
     * calls `block` on its own. Rule type 0 selects `ruleManager.getRule`.
     */
    fun retrieveInfo(
        stamp: String = "",
        onlyFocusWindow: Boolean = true,
        block: PageResult.() -> Unit
    ) {
        if (onlyFocusWindow) {
            retrieveInfo(findFocusWindowPackageName(), stamp, onlyFocusWindow, block)
        } else {
            findFloatAndSplitWindowInfo().forEach {
                if (it.packageName != requester) {
                    retrieveInfo(it.packageName, stamp, onlyFocusWindow, block)
                }
            }
        }
    }


    /**
     * Only the multi-window branch asks for rule type 1, local rules only; the focus branch uses
     * the default rule source.
     */
    fun retrieveInfoV1(
        stamp: String = "",
        onlyFocusWindow: Boolean = true,
        block: PageResult.() -> Unit
    ) {
        if (onlyFocusWindow) {
            retrieveInfo(findFocusWindowPackageName(), stamp, onlyFocusWindow, block)
        } else {
            findFloatAndSplitWindowInfo().forEach {
                if (it.packageName != requester) {
                    retrieveInfo(it.packageName, stamp, onlyFocusWindow, block, 1)
                }
            }
        }
    }

    /**
     * Only the multi-window branch asks for rule type 2, local rules first; the focus branch uses
     * the default rule source.
     */
    fun retrieveInfoV2(
        stamp: String = "",
        onlyFocusWindow: Boolean = true,
        block: PageResult.() -> Unit
    ) {
        if (onlyFocusWindow) {
            retrieveInfo(findFocusWindowPackageName(), stamp, onlyFocusWindow, block)
        } else {
            findFloatAndSplitWindowInfo().forEach {
                if (it.packageName != requester) {
                    retrieveInfo(it.packageName, stamp, onlyFocusWindow, block, 2)
                }
            }
        }
    }

    /**
     * Lets the caller name the package and the rule source directly, with no window lookup.
     */
    fun retrieveInfoV2(
        packageName: String,
        stamp: String = "",
        onlyFocusWindow: Boolean = true,
        block: PageResult.() -> Unit,
        getRuleType: Int
    ) {
        retrieveInfo(packageName, stamp, onlyFocusWindow, block, getRuleType)
    }

    /**
     * Analyzes the given package with the default rule source, whatever window it is in.
     */
    fun retrieveInfoWithPKGName(
        packageName: String,
        stamp: String = "",
        onlyFocusWindow: Boolean = true,
        block: PageResult.() -> Unit
    ) {
        retrieveInfo(packageName, stamp, onlyFocusWindow, block)
    }

    fun retrieveInfoActivityName(
        packageName: String,
        stamp: String = "",
        onlyFocusWindow: Boolean = true,
        block: PageResult.() -> Unit,
        getRuleType: Int,
        activityName: String = "",
        isCheckResult: Boolean = true
    ) {
        // Named arguments are needed because `activityName` and `isCheckResult` come after
        // `multiWindow` in the private signature.
        retrieveInfo(
            packageName, stamp, onlyFocusWindow, block, getRuleType,
            activityName = activityName, isCheckResult = isCheckResult
        )
    }

    fun retrieveInfoMultiWindows(
        packageName: String,
        stamp: String = "",
        onlyFocusWindow: Boolean = true,
        block: PageResult.() -> Unit,
        getRuleType: Int
    ) {
        // `multiWindow = true` reaches `AnalysisCallback` through `findFavorite`.
        retrieveInfo(
            packageName, stamp, onlyFocusWindow, block, getRuleType,
            multiWindow = true
        )
    }

    fun retrieveInfoV3(
        packageName: String,
        stamp: String = "",
        onlyFocusWindow: Boolean,
        getRuleType: Int,
        isCheckResult: Boolean,
        block: PageResult.() -> Unit
    ) {
        // Same as the activity variant without an activity name, so `findFavorite` builds the
        // plain rule parameter.
        retrieveInfo(
            packageName, stamp, onlyFocusWindow, block, getRuleType,
            isCheckResult = isCheckResult
        )
    }

    /**
     * @param block PageResult
     * @param getRuleType 1: local rule; 2: local rule first; otherwise getRule
     */
    private fun retrieveInfo(
        packageName: String,
        stamp: String,
        onlyFocusWindow: Boolean,
        block: PageResult.() -> Unit,
        getRuleType: Int? = 0,
        multiWindow: Boolean = false,
        activityName: String = "",
        isCheckResult: Boolean = true
    ) {
        // version name
        val versionName = getVersionName(context!!, packageName)
        // A null or empty version name ends the request. Here `block` runs at once on the caller's
        // thread, not through `handler`.
        if (versionName.isNullOrEmpty()) {
            Log.e(TAG, "fail getVersionName, analysis stop!")
            block.invoke(
                PageResult(
                    stamp = stamp,
                    package_name = packageName,
                    error = "fail getVersionName, analysis stop!"
                )
            )

        } else {
            Log.d(TAG, "prepare to analysis: packageName - $packageName; versionName $versionName")

            // Example: `getRuleType` 2 gives `getRuleLocalFirst`; 0, null or any other value falls
            // through to `getRule`.
            val ruleFlow = when (getRuleType) {
                1 -> ruleManager.getRuleUseLocal(packageName, versionName)
                2 -> ruleManager.getRuleLocalFirst(packageName, versionName)
                else -> ruleManager.getRule(packageName, versionName)
            }

            // `catch` sits before `onEach`, so it handles only failures from the rule flow itself.
            // Exceptions raised while handling a rule are caught inside `findFavorite`.
            ruleFlow.onStart {
            }.catch {
                Log.e(TAG, "get rule failed: $it")
                block.invoke(
                    PageResult(
                        stamp = stamp,
                        package_name = packageName,
                        error = "get rule failed: $it"
                    )
                )
            }.onEach {
                // This runs for each emitted value, so a flow that emits several rules starts
                // several crawls and calls `block` several times.
                if (it == null) {
                    Log.e(TAG, "get rule failed: rule null")
                    block.invoke(
                        PageResult(
                            stamp = stamp,
                            package_name = packageName,
                            error = "get rule failed: rule null"
                        )
                    )
                } else {
                    Log.i(TAG, "get rule success: $it")
                    findFavorite(
                        it,
                        packageName,
                        stamp,
                        onlyFocusWindow,
                        block,
                        multiWindow,
                        activityName,
                        isCheckResult
                    )
                }
            }.launchIn(scope)
        }
    }


    /**
     * Converts a rule into a crawl request. Results come back through `AnalysisCallback`, which
     * gets the rule data plus the multi-window, activity and check flags. Any `Throwable` from
     * building or starting the request becomes an error result posted on the main thread.
     */
    private fun findFavorite(
        rule: Rule,
        packageName: String,
        stamp: String,
        onlyFocusWindow: Boolean,
        block: PageResult.() -> Unit,
        multiWindow: Boolean = false,
        activityName: String = "",
        isCheckResult: Boolean = true
    ) {
        Log.i(
            TAG, "findFavorite, packageName: $packageName, onlyFocusWindow: $onlyFocusWindow," +
                    " multiWindow: $multiWindow, activityName: $activityName, isCheckResult: $isCheckResult"
        )
        try {
            // A non-empty `activityName` selects the activity-specific parameter format; with
            // `activityName` "" the plain `getFormatRuleParam` is used.
            val param = if (activityName.isNotEmpty()) {
                RuleParamUtil.getFormatRuleParamActivity(
                    OplusDirectFindCmds.FIND_FAVORITE.toString(),
                    packageName,
                    stamp,
                    onlyFocusWindow,
                    rule.data,
                    activityName
                )
            } else {
                RuleParamUtil.getFormatRuleParam(
                    OplusDirectFindCmds.FIND_FAVORITE.toString(),
                    packageName,
                    stamp,
                    onlyFocusWindow,
                    rule.data
                )
            }
            OplusFavoriteHelper.startCrawl(
                AnalysisCallback(
                    block, handler, rule.data,
                    multiWindow, activityName, isCheckResult
                ), param
            )
        } catch (e: Throwable) {
            Log.e(TAG, "findFavorite: ${e.message}")
            handler.post {
                block.invoke(
                    PageResult(
                        stamp = stamp,
                        package_name = packageName,
                        error = "findFavorite: ${e.message}"
                    )
                )
            }
        }
    }


    /**
     * Find the information in float/split window.
     * @return
     */
    private fun findFloatAndSplitWindowInfo(): Set<OplusWindowInfoWrapper> {
        // Duplicates are dropped through the set, so two windows count as one when their
        // `OplusWindowInfoWrapper` values are equal.
        val set = mutableSetOf<OplusWindowInfoWrapper>()
        findAllVisibleMainWindowInfo().forEach {
            // 符合过滤条件的窗口
            if (isValidMainWindow(it)) {
                val window = OplusWindowInfoWrapper(it)
                if (!set.contains(window)) {
                    set.add(window)
                }
            }
        }
        return set
    }

    /**
     * The focused window value is used directly as the package name to analyze.
     */
    private fun findFocusWindowPackageName(): String {
        return OplusWindowManager().currentFocus
    }

    /**
     * Accepts window types 1 and 2 in the listed windowing modes.
     * @param info OplusWindowInfo
     * @return Boolean
     */
    private fun isValidMainWindow(info: OplusWindowInfo): Boolean {
        // Both checks must pass. For example, type 1 with mode 3 is accepted, type 2 with mode 5
        // is rejected, and type 3 is rejected whatever its mode.
        if (info.type != 1 && info.type != 2) return false
        return when (info.windowingMode) {
            100, 1, 3, 4, 6, 120 -> true
            else -> false
        }
    }

    /**
     * An empty `packageName` means "use the windows": the focused one, or every floating and split
     * window except `requester`. A named package whose version name can't be read falls back to
     * the same window targets. A resolvable package is crawled directly.
     */
    fun retrieveHtmlInfo(
        packageName: String = "",
        onlyFocusWindow: Boolean = true,
        enhance: Boolean = false,
        block: PageResult.() -> Unit
    ) {
        if (TextUtils.isEmpty(packageName)) {
            if (onlyFocusWindow) {
                retrieveHtmlInfoCrawl(findFocusWindowPackageName(), onlyFocusWindow, enhance, block)
            } else {
                findFloatAndSplitWindowInfo().forEach {
                    if (it.packageName != requester) {
                        retrieveHtmlInfoCrawl(it.packageName, onlyFocusWindow, enhance, block)
                    }
                }
            }
        } else {
            val versionName = getVersionName(context!!, packageName)
            if (versionName.isNullOrEmpty()) {
                Log.e(TAG, "no packageName $packageName")
                if (onlyFocusWindow) {
                    retrieveHtmlInfoCrawl(
                        findFocusWindowPackageName(),
                        onlyFocusWindow,
                        enhance,
                        block
                    )
                } else {
                    findFloatAndSplitWindowInfo().forEach {
                        if (it.packageName != requester) {
                            retrieveHtmlInfoCrawl(it.packageName, onlyFocusWindow, enhance, block)
                        }
                    }
                }
            } else {
                Log.i(
                    TAG,
                    "prepare to analysis: packageName - $packageName; versionName $versionName"
                )
                retrieveHtmlInfoCrawl(packageName, onlyFocusWindow, enhance, block)
            }
        }
    }

    private fun retrieveHtmlInfoCrawl(
        packageName: String,
        onlyFocusWindow: Boolean = true,
        enhance: Boolean = false,
        block: PageResult.() -> Unit
    ) {
        // Builds a view-info command aimed at the web view class name, with an empty stamp and the
        // `enhance` flag passed through.
        val json = RuleParamUtil.getFormatHtmlRuleParam(
            OplusDirectFindCmds.FIND_VIEW_INFO.toString(),
            packageName, "", onlyFocusWindow, RuleParamUtil.WEB_VIEW_CLASS_NAME, "", enhance
        )
        Log.d(TAG, "json $json")
        try {
            // This callback gets only `block` and `handler`, with none of the rule, activity or
            // check settings.
            OplusFavoriteHelper.startCrawl(AnalysisCallback(block, handler), json)
        } catch (e: Throwable) {
            Log.e(TAG, "retrieveHtmlInfoCrawl: ${e.message}")
            handler.post {
                block.invoke(PageResult(package_name = packageName, error = "retrieveHtmlInfoCrawl: ${e.message}"))
            }
        }
    }

    /**
     * 获取反射信息
     */
    fun retrieveReflectionInfo(
        onlyFocusWindow: Boolean = true,
        block: PageResult.() -> Unit
    ) {
        // Always walks the floating and split windows; `onlyFocusWindow` only goes into the
        // command string. The rule data sent is a quoted empty JSON object.
        findFloatAndSplitWindowInfo().forEach {
            if (it.packageName != requester) {
                try {
                    OplusFavoriteHelper.startCrawl(
                        AnalysisCallback(block, handler), RuleParamUtil.getFormatRuleParam(
                            OplusDirectFindCmds.FIND_REFLECTION_INFO.toString(),
                            it.packageName, "",
                            onlyFocusWindow,
                            "\"{}\""
                        )
                    )
                } catch (e: Throwable) {
                    Log.e(TAG, "retrieveHtmlInfoCrawl: ${e.message}")
                    handler.post {
                        block.invoke(PageResult(package_name = it.packageName, error = "retrieveHtmlInfoCrawl: ${e.message}"))
                    }
                }
            }
        }
    }

    /**
     * Suspends until image info arrives, the timeout passes or extraction fails. `packageName`
     * serves only the version check and the result fields; `activityName` becomes the extraction
     * target. Error codes go out as strings: "214" when no version name is found, "205" when the
     * result is null, empty or timed out.
     */
    suspend fun retrieveVisibleImage(
        packageName: String,
        timeoutMillis: Long,
        stamp: String = "",
        block: PageResult.() -> Unit,
        activityName: String = "",
        bundle: Bundle,
        param: String,
    ) {
        // version name
        val versionName = getVersionName(context!!, packageName)
        if (versionName.isNullOrEmpty()) {
            Log.e(TAG, "fail getVersionName, analysis stop!")
            block.invoke(
                PageResult(
                    stamp = stamp,
                    package_name = packageName,
                    error = "214"
                )
            )
        } else {
            Log.d(
                TAG,
                "prepare to retrieveVisibleImage: packageName - $packageName; versionName $versionName"
            )
            // An `ExtractImgInfoException` from `onError` is not turned into null by the timeout
            // wrapper, so it propagates to this function's caller.
            val imgInfo = requestImgInfoTimeout(activityName, timeoutMillis, bundle, param)
            if (imgInfo.isNullOrEmpty()) {
                block.invoke(
                    PageResult(
                        stamp = stamp,
                        package_name = packageName,
                        error = "205"
                    )
                )
            } else {
                block.invoke(
                    PageResult(
                        stamp = stamp,
                        package_name = packageName,
                        imgInfo = imgInfo
                    )
                )
            }
        }
    }

    suspend fun retrieveVisibleImageInfo(
        packageName: String,
        timeoutMillis: Long,
        stamp: String = "",
        block: PageResult.() -> Unit,
        activityName: String = "",
        param: String = "",
    ) {
        // When the OS version is below 37, the request is answered with "207" and extraction is
        // never attempted.
        if (OplusBuild.getOplusOSVERSION() < 37) {
            block.invoke(
                PageResult(
                    stamp = stamp,
                    package_name = packageName,
                    error = "207"
                )
            )
        } else {
            // A new empty `Bundle` is passed, so `requestImgInfo` can write its keys without
            // touching caller data.
            retrieveVisibleImage(
                packageName, timeoutMillis, stamp,
                block, activityName, Bundle(), param
            )
        }
    }


    fun destroy() {
        scope.cancel()
        context = null
        synchronized(Companion) {
            if (instance === this) instance = null
        }

    }

    /**
     * Writes "ruleData" and "specific_type" into the bundle it is given, then suspends until the
     * callback resumes. It returns the extracted text, which may be null, or throws
     * `ExtractImgInfoException`.
     */
    suspend fun requestImgInfo(
        shortName: String,
        bundle: Bundle,
        params: String
    ): String? {
        return suspendCancellableCoroutine { continuation ->
            var quaroTiaCallback = OnExtractImgInfoCallback(continuation)
            val additionalParam = bundle
            additionalParam.putString("ruleData", params)
            additionalParam.putInt("specific_type", VIEW_IMAGE_INFO)
            ViewExtractSDK.requestSpecificQuaroTia(
                quaroTiaCallback,
                additionalParam,
                shortName
            )
        }
    }

    /**
     * Returns null once `timeoutMillis` passes without a result, and also when the extraction
     * itself produced null.
     */
    suspend fun requestImgInfoTimeout(
        shortName: String,
        timeoutMillis: Long,
        bundle: Bundle,
        params: String
    ): String? {
        return withTimeoutOrNull(timeoutMillis) {
            requestImgInfo(shortName, bundle, params)
        }

    }

    /**
     * Bridges the SDK callback to a coroutine: a data callback resumes with text, an error resumes
     * with an exception, and the structure callback does nothing.
     */
    class OnExtractImgInfoCallback constructor(continuation: Continuation<String?>) :
        ViewExtractSDK.OnExtractViewTreeCallback {
        var ctn: Continuation<String?>? = continuation

        override fun onViewAssistStructureCallBack(structure: AssistStructure?) {

        }

        override fun onHandleAssistData(data: Bundle?) {
            ctn?.let {
                // Missing data, a missing "result" bundle or a missing "text" entry all resume
                // with null, which the caller reports as "205".
                val result = data?.getBundle("result")?.getString("text")
                it.resume(result)
            }
        }

        override fun onError(errorCode: Int) {
            ctn?.let {
                val exception = ExtractImgInfoException(errorCode)
                it.resumeWithException(exception)
            }
        }
    }

    /**
     * Carries the SDK error code so callers of the suspend functions can inspect it.
     */
    class ExtractImgInfoException(val errorCode: Int) :
        Exception("$TAG: Failed to extract image info, errorCode=$errorCode")

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: SmartAnalysis? = null

        /**
         * Value written under "specific_type" in every image info request.
         */
        private const val VIEW_IMAGE_INFO = 6

        /**
         * Later calls return the existing instance and ignore their `ctx`; after `destroy` the
         * next call builds a new one.
         */
        @Synchronized
        fun init(ctx: Context): SmartAnalysis {
            if (null != instance) return instance!!
            return SmartAnalysis(ctx).apply {
                instance = this
            }
        }

        /**
         * Throws if `init` was never called or if `destroy` has cleared the instance.
         */
        fun instance(): SmartAnalysis {

            return instance ?: throw RuntimeException("Please call init(ctx: Context) first")
        }

        /**
         * Used as the log tag and in the text of `ExtractImgInfoException`.
         */
        internal val TAG = SmartAnalysis::class.java.simpleName
    }


}

/*
 * RuleEngine finds the page rules configured for an app's activity, captures that activity's view
 * structure through ViewExtractSDK, and runs each rule's match over it to build a map of string
 * lists. retrieveInfo calls findRules first and returns an empty map when no rule applies;
 * otherwise it calls requestQuaroTiaTree and merges all match results into one map for its
 * callback. retrieveInfoWithTimeout turns that callback chain into a suspending call limited by
 * timeoutMs, and it returns an empty map on timeout or on an exception. One shared instance is
 * reached through the companion's instance property.
 */
package app.prisavan.rule

import android.app.assist.AssistStructure
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import app.device.DeviceSubtype
import app.extension.toJson
import app.rule.findPreviousVersion
import com.coloros.commons.LogUtil
import com.oplus.smartanalysis.util.getVersionName
import com.oplus.viewextract.ViewExtractSDK
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

class RuleEngine {
    /**
     * The repository is built on first access through get_rule_repository, not when the engine is
     * constructed.
     */
    private val rule_repository: Lazy<RuleConfigRepository> = lazy { RuleConfigRepository() }
    private val get_rule_repository: RuleConfigRepository
        get() = rule_repository.value
    private val mutex = Mutex()
    /**
     * Set to true under the mutex when an extraction starts, and reset to false only after
     * onComplete has returned.
     */
    private val isRetrieving = java.util.concurrent.atomic.AtomicBoolean(false)

    companion object {
        val instance: RuleEngine
            get() = InstanceHolder.engine
    }

    /**
     * The JVM initializes the holder on first access to instance, so the engine is created once
     * and only when first needed.
     */
    private object InstanceHolder {
        val engine = RuleEngine()
    }

    suspend fun findRules(context: Context, packageName: String, activityName: String): List<Rule2> {
        LogUtil.logWarn("RuleEngine", "findRules, activityName: $activityName")
        // When the version name is null, lookup and matching both use "1.0.0".
        val appVersion = getVersionName(context, packageName) ?: "1.0.0"
        val config = get_rule_repository.getRuleConfig(packageName, activityName, appVersion);
        if (config == null || config.pageRules.isEmpty()) {
            LogUtil.logWarn("RuleEngine", "found no rule")
            return emptyList()
        }

        // Exact match first: with appVersion "2.3.0" and page rules listing ["2.3.0"] and
        // ["2.2.0"], only the first rule is kept.
        var rules = config.pageRules.filter { appVersion in it.versions }.map { it.rule }

        if (rules.isNotEmpty()) {
            return rules
        } else {
            LogUtil.logWarn("RuleEngine", "findRules, find compatible rule.")
            // All listed versions are flattened and findPreviousVersion picks one relative to
            // appVersion; rules listing that version are used next.
            val previousVersion = config.pageRules.flatMap { it.versions }.findPreviousVersion(appVersion)
            rules = config.pageRules.filter { previousVersion in it.versions }
                .map { it.rule }
            if (rules.isNotEmpty()) {
                return rules
            }

            LogUtil.logWarn("RuleEngine", "findRules, get default rule.")
            // Last fallback is the first page rule, which exists because the empty case already
            // returned above.
            rules = listOf(config.pageRules[0].rule);
        }
        return rules
    }

    fun requestQuaroTiaTree(
        componentName: ComponentName,
        onComplete: (List<AssistStructure>) -> Unit
    ) {
        CoroutineScope(Dispatchers.Default).launch {
            mutex.withLock {
                if (isRetrieving.get() == false) {
                    isRetrieving.set(true)
                }
            }

            val assistStructureList = java.util.Collections.synchronizedList(mutableListOf<AssistStructure>())
            val args = Bundle()
            args.putBoolean("findAllMatchActivities", DeviceSubtype.FLAG_FIND_ALL_MATCH_ACTIVITIES.isEnabled())

            // The wait is bounded to 10 milliseconds; on expiry the result is null rather than an
            // exception.
            val resultList = withTimeoutOrNull(10) {
                suspendCancellableCoroutine<List<AssistStructure>> { continuation ->
                    ViewExtractSDK.requestQuaroTiaTree( object :
                        ViewExtractSDK.OnExtractViewTreeCallback {
                        override fun onViewAssistStructureCallBack(assistStructure: AssistStructure) {
                            LogUtil.logWarn("RuleEngine", "ViewExtractSDK requestQuaroTiaTree back assistStructure: ${assistStructure}")
                            // With the flag on, this callback never resumes the continuation, so
                            // the wait always ends by timeout and the collected structures are
                            // handed over below; with the flag off, the first structure resumes
                            // it.
                            if (DeviceSubtype.FLAG_FIND_ALL_MATCH_ACTIVITIES.isEnabled()) {
                                assistStructureList.add(assistStructure)
                            } else {
                                continuation.resume(listOf(assistStructure))
                            }
                        }

                        override fun onError(errorCode: Int) {
                            LogUtil.logErrorDetail("RuleEngine", "Extract error, code: ${errorCode}")
                            // An extraction error ends the wait early, so onComplete receives an
                            // empty list.
                            continuation.resume(emptyList())
                        }
                    }, args, componentName.className)
                }
            }

            // On timeout, hand over whatever structures were collected so far
            onComplete(resultList ?: synchronized(assistStructureList) { assistStructureList.toList() })

            isRetrieving.set(false)
        }
   }

    /**
     * Any TimeoutCancellationException is caught before the general Exception branch, so both
     * timeout and failure give an empty map instead of propagating.
     */
    suspend fun retrieveInfoWithTimeout(context: Context, componentName: ComponentName, timeoutMs: Long = 2000L): Map<String, List<String>> = withContext(Dispatchers.Default) {
        try {
            withTimeout(timeoutMs) {
                suspendCancellableCoroutine<Map<String, List<String>>> { continuation ->
                    CoroutineScope(Dispatchers.Default).launch {
                        LogUtil.logErrorDetail("RuleEngine", "retrieveInfo start")
                        try {
                            retrieveInfo(context, componentName) { result ->
                                continuation.resume(result)
                            }
                        } catch (e: Throwable) {
                            LogUtil.logErrorDetail("RuleEngine", "retrieveInfo error, " + e.message)
                            // The isActive check keeps a failure after completion or cancellation
                            // from resuming the continuation a second time.
                            if (continuation.isActive) continuation.resume(emptyMap())
                        }

                        // This handler is registered only after retrieveInfo has returned, and on
                        // cancellation it only logs.
                        continuation.invokeOnCancellation {
                            LogUtil.logWarn("RuleEngine", "cancelled")
                        }
                    }
                }
            }
        } catch (e: TimeoutCancellationException) {
            LogUtil.logErrorDetail("RuleEngine", "retrieveInfo timeout")
            emptyMap()
        } catch (e: Exception) {
            LogUtil.logErrorDetail("RuleEngine", "retrieveInfo error, " + e.message)
            emptyMap()
        }
    }

    suspend fun retrieveInfo(
        context: Context,
        componentName: ComponentName,
        onComplete: (Map<String, List<String>>) -> Unit
        ) {
        val packageName = componentName.packageName
        val activityName = componentName.className

        val allRules = findRules(context, packageName, activityName)
        LogUtil.logWarn("RuleEngine", "found rule's size: ${allRules.size}")
        allRules.forEachIndexed { index, rule ->
            LogUtil.logDebug("RuleEngine","found rule-$index: \n${rule.toJson()}")
        }

        // Without rules, no view extraction is requested.
        if (allRules.isEmpty()) {
            LogUtil.logWarn("RuleEngine", "found rule is empty")
            onComplete(emptyMap())
            return
        }

        LogUtil.logWarn("RuleEngine", "quaroTiaSDK requestQuaroTiaTree")
        requestQuaroTiaTree(componentName, onComplete = {assistStructure ->
            try {
                // associate keeps the last value for a repeated key, so a later rule overrides an
                // earlier one: {"price": ["1"]} then {"price": ["2"]} yields ["2"].
                val result = allRules.flatMap {
                    it.match(assistStructure).entries
                }.associate { it.key to it.value }
                onComplete(result)
            } catch (throwable: Throwable) {
                LogUtil.logErrorDetail("RuleEngine","quaroTiaSDK requestQuaroTiaTree exception:${throwable.message}")
                onComplete(emptyMap())
            }
        })
    }
}

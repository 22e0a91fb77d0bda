/*
 * Resolves the rule for a package and config version from the local DB, falling back to the last
 * stored version of that package, and reconciles it with the remote server. getRule waits for the
 * server answer before emitting, getRuleLocalFirst emits the local rule at once and contacts the
 * server inline only when nothing is stored locally, and getRuleUseLocal only ever emits the local
 * result. Every remote rule that gets stored goes through addRule when the exact version was
 * missing locally, otherwise through updateRule, and each write runs on its own IO scope without
 * being awaited. Each getter keeps per-call state in captured local variables (rule,
 * isExistInLocalDB), which its first flow stage writes and its later stages read.
 */
package com.oplus.smartanalysis.rule

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.oplus.smartanalysis.rule.db.Rule
import com.oplus.smartanalysis.rule.db.RuleDBRepository
import com.oplus.smartanalysis.rule.db.cloneRule
import com.oplus.smartanalysis.rule.http.RuleHttpRepository
import com.oplus.smartanalysis.rule.http.ServerInternalException
import com.oplus.smartanalysis.rule.http.parseRuleHttpResponse
import com.oplus.smartanalysis.util.AppFeatureUtil
import com.oplus.smartanalysis.util.sortedVersions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Gets the rule for a package according to the package name and config version in DB.
 * The DB can also be updated remotely.
 */
@SuppressLint("LintError")
class RuleManager(ctx: Context) {
    companion object {
        private val TAG = RuleManager::class.java.simpleName
        /**
         * Only a response with this code is turned into a stored rule; any other code is just
         * logged together with its message.
         */
        private const val RULE_SUCCESS_CODE = 200
        /**
         * Sent as the request timestamp when the local rule has no update_time, or when the local
         * rule is a fallback from a different config version.
         */
        private const val DEFAULT_TIME_STAMP = "1970-01-01 08:00:00"
    }

    private var mDBRepository: RuleDBRepository
    internal val mHttpRepository: RuleHttpRepository


    init {
        AppFeatureUtil.init(ctx)
        mDBRepository = RuleDBRepository(ctx)
        mHttpRepository = RuleHttpRepository()
    }

    /**
     * Stores a copy made by cloneRule rather than the passed object; the write is launched on a
     * fresh IO scope, so the caller returns at once and failures are only logged.
     */
    internal fun addRule(rule: Rule) {
        mDBRepository.addRule(rule.cloneRule())
            .onStart {
            }.catch {
                Log.i(TAG, "add rule error: [${rule.package_name} - ${rule.config_version}] $it")
            }.onEach {
                Log.i(TAG, "add rule done: [${rule.package_name} - ${rule.config_version}] code $it")
            }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    /**
     * Unlike addRule, the rule object is passed on unchanged, and it is likewise launched in the
     * background with errors only logged.
     */
    internal fun updateRule(rule: Rule) {
        mDBRepository.updateRule(rule)
            .onStart {

            }.catch {
                Log.i(TAG, "update rule error: [${rule.package_name} - ${rule.config_version}] $it")
            }.onEach {
                Log.i(TAG, "update rule done: [${rule.package_name} - ${rule.config_version}] code $it")
            }.launchIn(CoroutineScope(Dispatchers.IO))
    }

    /**
     * Fire-and-forget refresh on a new Default scope: the fetched rule is never returned to the
     * caller, only written to the DB, and every Throwable is caught and logged.
     */
    private fun updateRuleFormRemote(
        isExistInLocalDB: Boolean,
        rule: Rule?,
        packageName: String,
        configVersion: String
    ) {
        CoroutineScope(Dispatchers.Default).launch {
            // For example, a null rule or an empty update_time gives DEFAULT_TIME_STAMP, and a
            // stored update_time of any other non-empty value is sent as it is.
            var requestTimeStamp = rule?.update_time.let {
                if (it?.isNotEmpty() == true) {
                    it
                } else {
                    DEFAULT_TIME_STAMP
                }
            }
            // With a fallback rule at version 1.0 and a request for 2.0, the fallback's own
            // update_time is replaced by DEFAULT_TIME_STAMP.
            if (rule != null && rule.config_version != configVersion) {
                requestTimeStamp = DEFAULT_TIME_STAMP
            }
            Log.d(
                TAG,
                "request remote rule: $requestTimeStamp $packageName $configVersion"
            )
            try {
                val response =
                    mHttpRepository!!.getRule(
                        packageName,
                        configVersion,
                        requestTimeStamp.toString()
                    )
                if (response.code == RULE_SUCCESS_CODE) {
                    val remoteRule = response.data
                    if (remoteRule != null && remoteRule.id != 0L) {
                        // Update in place only when the exact version is local, or the fallback
                        // already has the remote version. A remote id of 0 means no update is
                        // needed, so nothing is stored.
                        if (isExistInLocalDB || rule?.config_version == remoteRule.config_version) {
                            updateRule(remoteRule)

                        } else {
                            addRule(remoteRule)
                        }
                    }
                } else {
                    Log.d(
                        TAG, "get remote rule error: response.code[${response.code}]" +
                                " --- ${response.msg}"
                    )
                }
            } catch (e: Throwable) {
                Log.e(TAG, "error: ${e.message}")
            }
        }
    }

    /**
     * Pipeline: the local lookup emits one rule, map makes the blocking network call,
     * parseRuleHttpResponse turns the response into a Rule?, catch turns network failures into
     * null, and the last map picks the remote or the local rule.
     */
    fun getRule(packageName: String, configVersion: String): Flow<Rule?> {
        Log.d(TAG, "getRule start")
        // Starts true and is set to false only when the exact-version lookup misses; later stages
        // read it to choose between insert and update.
        var isExistInLocalDB = true
        var rule: Rule? = null
        return flow {
            // get rule for packageName by configVersion from local DB
            rule = mDBRepository.getRule(packageName, configVersion)

            // if there is no rule matching the configVersion in DB, fall back to the last of the sorted config versions
            if (rule == null) {
                isExistInLocalDB = false
                Log.e(TAG, "get precise rule failed: $rule")
                val versions = mDBRepository.getPackageVersions(packageName)

                // The fallback version is the element at index versions.size - 1 of the sorted
                // list.
                val sortedVersions = sortedVersions(versions)
                if (sortedVersions.isNotEmpty()) {
                    rule = mDBRepository.getRule(
                        packageName,
                        sortedVersions[versions.size - 1]
                    )
                    Log.d(
                        TAG, "get version: ${sortedVersions[versions.size - 1]}")
                }
            }

            emit(rule)
        }.map { rule ->
            var requestTimeStamp = rule?.update_time.let {
                if (it?.isNotEmpty() == true) {
                    it
                } else {
                    DEFAULT_TIME_STAMP
                }
            }
            if (rule != null && rule.config_version != configVersion) {
                requestTimeStamp = DEFAULT_TIME_STAMP
            }
            Log.i(
                TAG,
                "request remote rule: $requestTimeStamp $packageName $configVersion"
            )

            // The response object itself is emitted here, and parseRuleHttpResponse interprets it
            // downstream.
            mHttpRepository.getRule(packageName, configVersion, requestTimeStamp.toString())
        }.parseRuleHttpResponse().catch {
            // catch net error, so use local directly
            if (it is ServerInternalException || it is HttpException ||
                it::class.java.canonicalName?.startsWith("java.net") == true
            ) {
                // This covers ServerInternalException, HttpException and any exception whose class
                // is in a java.net package, such as a socket timeout, so the local rule is used
                // instead.
                emit(null)
            } else {
                // Any other error, including one thrown by the DB lookup upstream, reaches the
                // collector.
                throw it
            }
        }.map {
            // Reads the captured local or fallback rule, not the value that was emitted; for
            // example, a remote reply with id 0 and a local fallback at 1.0 returns the 1.0 rule.
            var rule2 = rule
            if (it == null) {
                // can not get the remote rule, so use local
                Log.i(TAG, "can not get remote rule, so use local")
            } else if (it.id == 0L) {
                // no need to update rule or returned rule id is 0, so use local
                Log.i(TAG, "no need to update rule or returned rule id is 0, so use local")
            } else {
                // Here only the exact-match flag decides between updating and inserting.
                if (isExistInLocalDB) {
                    updateRule(it)
                } else {
                    addRule(it)
                }

                // The remote rule is returned at once, while its DB write is still running in the
                // background.
                rule2 = it
            }

            rule2
        }
    }

    /**
     * A stored rule, exact or fallback, is emitted without waiting for the network and refreshed
     * in the background; only when no rule exists does the flow wait on a request sent with
     * DEFAULT_TIME_STAMP.
     */
    fun getRuleLocalFirst(packageName: String, configVersion: String): Flow<Rule?> {
        Log.d(TAG, "getRuleLocalFirst start")
        var isExistInLocalDB = true
        var rule: Rule? = null
        val localDBFlow = flow {
            // get rule for packageName by configVersion from local DB
            rule = mDBRepository.getRule(packageName, configVersion)

            // if there is no rule matching the configVersion in DB, fall back to the last of the sorted config versions
            if (rule == null) {
                isExistInLocalDB = false
                Log.e(TAG, "get precise rule failed: $rule")
                val versions = mDBRepository.getPackageVersions(packageName)

                val sortedVersions = sortedVersions(versions)
                if (sortedVersions.isNotEmpty()) {
                    rule = mDBRepository.getRule(
                        packageName,
                        sortedVersions[versions.size - 1]
                    )
                    Log.d(
                        TAG, "get version: ${sortedVersions[versions.size - 1]}")
                }

            }

            // The refresh is skipped when nothing is stored, because remoteFlow then makes the
            // request inline.
            if (rule != null) {
                updateRuleFormRemote(
                    isExistInLocalDB,
                    rule,
                    packageName,
                    configVersion
                )
            }

            emit(rule)
        }

        val remoteFlow = flow {
            // Wrapping the local flow and collecting it inside the outer flow lets the outer flow
            // emit either the local rule or the fetched one in the same collector context.
            localDBFlow.collect {
                if (it != null) {
                    emit(it)
                } else {
                    Log.i(
                        TAG,
                        "request remote rule: $DEFAULT_TIME_STAMP $packageName $configVersion"
                    )

                    flow {
                        emit(
                            mHttpRepository.getRule(
                                packageName,
                                configVersion,
                                DEFAULT_TIME_STAMP
                            )
                        )
                    }.parseRuleHttpResponse().catch {
                        // catch net error and emit null instead
                        if (it is ServerInternalException || it is HttpException ||
                            it::class.java.canonicalName?.startsWith("java.net") == true
                        ) {
                            // This null goes to the inner collect below, which turns it into a
                            // null emission of the outer flow.
                            emit(null)
                        } else {
                            throw it
                        }
                    }.collect {
                        if (it == null) {
                            Log.i(
                                TAG,
                                "can not get remote rule"
                            )
                            emit(null)
                        } else {
                            if (isExistInLocalDB) {
                                updateRule(it)
                            } else {
                                addRule(it)
                            }
                            // The caller receives the remote rule without waiting for the launched
                            // write.
                            emit(it)
                        }
                    }
                }
            }
        }
        return remoteFlow
    }

    /**
     * Always emits the local or fallback rule, which is null when nothing is stored; the remote
     * refresh only affects later calls.
     */
    fun getRuleUseLocal(packageName: String, configVersion: String): Flow<Rule?> {
        Log.d(TAG, "getRuleUseLocal start")
        var isExistInLocalDB = true
        var rule: Rule? = null
        return flow {
            // get rule for packageName by configVersion from local DB
            rule = mDBRepository.getRule(packageName, configVersion)

            // if there is no rule matching the configVersion in DB, fall back to the last of the sorted config versions
            if (rule == null) {
                isExistInLocalDB = false
                Log.e(TAG, "get precise rule failed: $rule")
                val versions = mDBRepository.getPackageVersions(packageName)
                val sortedVersions = sortedVersions(versions)

                if (sortedVersions.isNotEmpty()) {
                    rule = mDBRepository.getRule(
                        packageName,
                        sortedVersions[versions.size - 1]
                    )
                    Log.d(
                        TAG, "get version: ${sortedVersions[versions.size - 1]}")
                }
            }
            // This runs even when rule is null; the request then uses DEFAULT_TIME_STAMP, and a
            // successful result is stored through addRule.
            updateRuleFormRemote(
                isExistInLocalDB,
                rule,
                packageName,
                configVersion
            )

            emit(rule)
        }

    }
}

/*
 * Fetches extraction rule configs for an app from the remote rule service through
 * RuleConfigClient.api.getRule. There is one suspend method per rule kind: general, WebView and
 * notification. Each method packs the caller's package, activity, app version and update time into
 * a RuleConfigPostParam, with a fixed bizName that picks the rule kind. The reply's data is cast
 * to RuleConfigData, written to JSON and parsed into the typed config, while code and msg pass
 * through unchanged. The class holds no state, so the methods can be called in any order.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.extract.rule.http

import app.extension.jsonToBean
import app.extension.toJson
import json.RuleConfigData
import app.prisavan.rule.NotificationRuleConfig
import app.prisavan.rule.RuleConfig
import app.prisavan.rule.WebViewRuleConfig
import com.coloros.commons.LogUtil
import prisavan.rule.http.RuleConfigClient

/**
 * 从 HTTP 获取配置
 * */
internal class RuleConfigHttpRepo {

    /**
     * appVersion is sent in the configVersion field, and updateTime is optional and forwarded as
     * given, null included.
     */
    suspend fun getRuleConfig(
        packageName: String,
        activityName: String,
        appVersion: String,
        updateTime: String?
    ): RuleConfigHttpResponse<RuleConfig> {
        // Any failure is caught and logged, including network errors, a payload that is not a
        // RuleConfigData and JSON conversion errors. The caller then gets
        // RuleConfigHttpResponse.error() instead of an exception.
        return try {
            val response = RuleConfigClient.api.getRule(
                RuleConfigPostParam(
                    packageName = packageName,
                    activityName = activityName,
                    configVersion = appVersion,
                    bizName = "flashMemory",
                    updateTime = updateTime
                )
            )
            // Data is converted by a JSON round trip, from RuleConfigData to a string to
            // RuleConfig. A null data or a null toJson result gives null data while code and msg
            // still come from the server, so callers must check data as well as code.
            RuleConfigHttpResponse(
                response.code,
                response.msg,
                response.data?.let { data ->
                    (data as RuleConfigData).toJson()?.jsonToBean<RuleConfig>(RuleConfig::class.java)
                }
            )
        } catch (e: Throwable) {
            LogUtil.logErrorDetail(TAG, "getRuleConfig error, ${e.message}")
            // The error response replaces any partial result, so a reply that arrived but failed
            // to convert is reported as an error, not with its server code.
            RuleConfigHttpResponse.error()
        }
    }

    suspend fun getWebViewRuleConfig(
        packageName: String,
        activityName: String,
        appVersion: String,
        updateTime: String?
    ): RuleConfigHttpResponse<WebViewRuleConfig> {
        return try {
            // Same request as getRuleConfig, except the "flashMemory_web" bizName selects the
            // WebView rule set.
            val response = RuleConfigClient.api.getRule(
                RuleConfigPostParam(
                    packageName = packageName,
                    activityName = activityName,
                    configVersion = appVersion,
                    bizName = "flashMemory_web",
                    updateTime = updateTime
                )
            )
            // Same JSON round trip as in getRuleConfig, with WebViewRuleConfig as the target type.
            RuleConfigHttpResponse(
                response.code,
                response.msg,
                response.data?.let { data ->
                    (data as RuleConfigData).toJson()?.jsonToBean<WebViewRuleConfig>(WebViewRuleConfig::class.java)
                }
            )
        } catch (e: Throwable) {
            LogUtil.logErrorDetail(TAG, "getWebViewRuleConfig error, ${e.message}")
            RuleConfigHttpResponse.error()
        }
    }

    /**
     * Takes no activityName parameter, since the request below reuses the package name in that
     * field.
     */
    suspend fun getNotificationRuleConfig(
        packageName: String,
        appVersion: String,
        updateTime: String?
    ): RuleConfigHttpResponse<NotificationRuleConfig> {
        return try {
            // Notification rules are keyed by app only, so the package name is sent as both
            // packageName and activityName, under bizName "flashMemory_notification".
            val response = RuleConfigClient.api.getRule(
                RuleConfigPostParam(
                    packageName = packageName,
                    activityName = packageName,
                    configVersion = appVersion,
                    bizName = "flashMemory_notification",
                    updateTime = updateTime
                )
            )
            RuleConfigHttpResponse(
                response.code,
                response.msg,
                response.data?.let { data ->
                    (data as RuleConfigData).toJson()?.jsonToBean<NotificationRuleConfig>(NotificationRuleConfig::class.java)
                }
            )
        } catch (e: Throwable) {
            LogUtil.logErrorDetail(TAG, "getNotificationRuleConfig error, ${e.message}")
            RuleConfigHttpResponse.error()
        }
    }

    companion object {
        private const val TAG = "RuleConfigHttpRepo"
    }
}

/*
 * Processes one notification on a background coroutine: start launches handleNotification, which
 * reads the top activity and looks up a rule for the posting package at its installed version.
 * extractPaymentData then applies that rule in a fixed order: the whitelist wait, the title
 * precondition, per-field regex extraction, the category and recipient fallback, and the
 * transaction type. A non-null result map is tracked and passed to DataCollectManager. A null
 * result or an escaping exception calls DeviceSubtype.onExtractFailed instead. All calls on one
 * instance share the lazily built rule repository and the coroutine scope.
 */
package app.payment

import android.content.ComponentName
import android.content.Context

import app.prisavan.rule.ContentCategoryRule
import app.prisavan.rule.NotificationPageRule
import app.prisavan.rule.NotificationRuleConfigRepository

import com.coloros.commons.LogUtil
import com.coloros.commons.runInBackground
import com.coloros.commons.utils.OplusActivityManagerUtils

import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType
import com.oplus.gleanerservice.prisavan.framework.ability.config.NotificationInfo
import com.oplus.gleanerservice.prisavan.track.PrisaVanStartTrack
import com.oplus.smartanalysis.util.getVersionName

import app.device.DeviceSubtype

import collect.CollectStartInfo

import datacollect2.DataCollectManager

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import app.prisavan.tracking.DSTrack

class NotificationHandler(val context: Context) {
    
    /**
     * Built on first use and then reused by every getNotificationRules call on this instance.
     */
    private val ruleManager: NotificationRuleConfigRepository by lazy {
        NotificationRuleConfigRepository()
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later start calls still
     * run; the IO dispatcher hosts the polling loop and the rule lookup.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Returns true only when the top activity is on the whitelist both on entry and after the
     * wait, and DeviceSubtype reports extraction success. It returns false when the activity was
     * not listed, has become null, or has left the list.
     */
    private suspend fun checkIsWhiteList(pageRule: NotificationPageRule, topComponent: ComponentName): Boolean {
        val list = pageRule.whitelist
        if (list != null && list.contains(topComponent.className)) {
            LogUtil.logWarn("NotificationHandler", "currentActivity in payment success page："+topComponent.className)
            // Polls every 100 ms until delayWait milliseconds pass or extraction succeeds; for
            // example, a delayWait of 1000 gives about ten checks. When delayWait is null there is
            // no wait.
            pageRule.delayWait?.toLong()?.let { delay ->
                // 等待提取完成或超时
                val btime = System.currentTimeMillis()
                while (true) {
                    if (System.currentTimeMillis() - btime >= delay) {
                        // 超时退出
                        break
                    }

                    if (DeviceSubtype.isExtractSuccess()) {
                        break
                    }
                    delay(100)
                }
            }

            // Read again because the top activity can change while the loop above is waiting.
            val currentActivity = OplusActivityManagerUtils.getTopActivityComponentName()
            when (val name =currentActivity) {
                null -> return false
                else -> {
                    if (list.contains(name.className)) {
                        // 仍在支付成功页面时，以提取状态判断结果
                        if (DeviceSubtype.isExtractSuccess()) {
                            LogUtil.logWarn("NotificationHandler", "currentActivity："+name.className+", payment success page extracted success")
                            return true
                        } else {
                            LogUtil.logWarn("NotificationHandler", "currentActivity："+name.className+",payment success page extracted fail")
                            return false
                        }
                    }
                }
            }
        }

        return false
    }
    /**
     * 判断交易类型：支出或收入
     */
    private fun extractTransactionType(notificationInfo: NotificationInfo, rulePrice: String, income: String?, expense: String?): String? {
        // Title is used when rulePrice matches it, otherwise content; extractValueForField makes
        // the same choice for the price field.
        val content =
            if (Regex(rulePrice).containsMatchIn(notificationInfo.title)) notificationInfo.title else notificationInfo.content
        // Income is tested first, so text matching both patterns is labelled "income". A null or
        // empty pattern skips its branch. With no match the result is null and the caller leaves
        // transactionType unset.
        return when {
            !income.isNullOrEmpty() && Regex(income, RegexOption.IGNORE_CASE).containsMatchIn(
                content
            ) -> "income"
            !expense.isNullOrEmpty() && Regex(expense, RegexOption.IGNORE_CASE).containsMatchIn(
                content
            ) -> "expenses"
            else -> null
        }
    }

    /**
     * 提取分类名称
     */
    private fun extractCategory(notificationPageRule: NotificationPageRule, notificationInfo: NotificationInfo): Pair<String, String> {
        // 根据包名提取分类
        val topPackageName = OplusActivityManagerUtils.getTopActivityComponentName()?.packageName
        // Without a top package name, both category and recipient come back empty.
        if (!topPackageName.isNullOrEmpty()) {
            LogUtil.logWarn("NotificationHandler", "current topPackageName is :" + topPackageName)
            val appCategoryRule = notificationPageRule.appCategoryRule
            val regexTitle = appCategoryRule.titleRule
            val regexContent = appCategoryRule.contentRule

            // The title and content regexes must both match before the package-specific category
            // list is consulted.
            val matchTitle = if (Regex(regexTitle).containsMatchIn(notificationInfo.title)) {
                true
            } else {
                false
            }

            val matchContent = if (Regex(regexContent).containsMatchIn(notificationInfo.content)) {
                true
            } else {
                false
            }
            LogUtil.logWarn("NotificationHandler", "extractCategory titleMatch：$matchTitle,contentMatch：$matchContent")
            val list = appCategoryRule.categoryRules
            if (!list.isNullOrEmpty()) {
                if (matchTitle && matchContent) {
                    for (categoryRule in list) {
                        // The first entry whose packageName equals the top package wins and
                        // supplies both category and recipient.
                        if (topPackageName == categoryRule.packageName) {
                            return Pair(categoryRule.category, categoryRule.recipient)
                        }
                    }
                }
            }
            LogUtil.logWarn("NotificationHandler", "appCategoryRule no match")
            // Fallback: the first content rule whose title regex matches wins, provided its
            // content regex is null, empty or also matches. Recipient is always empty on this
            // path.
            val contentCategoryRules: List<ContentCategoryRule>? = notificationPageRule.contentCategoryRules
            if (!contentCategoryRules.isNullOrEmpty()) {
                for (categoryRule in contentCategoryRules) {
                    if (Regex(categoryRule.titleRule).containsMatchIn(notificationInfo.title)) {
                        if (categoryRule.contentRule.isNullOrEmpty() || Regex(categoryRule.contentRule).containsMatchIn(notificationInfo.content)) {
                            LogUtil.logWarn("NotificationHandler", "contentCategoryRules matched")
                            return Pair(categoryRule.category, "")
                        }
                    }
                }
            }
            // Empty strings rather than null, so the caller can always store both keys.
            return Pair("", "")
        }
        LogUtil.logWarn("NotificationHandler", "current topPackageName is null")
        return Pair("", "")
    }
    
    /**
     * 根据规则提取支付数据
     */
    private suspend fun extractPaymentData(context: Context, topComponent: ComponentName, notificationInfo: NotificationInfo): Map<String, String>? {
        // With no rule for the posting package and version, nothing is extracted.
        val pageRule = getNotificationRules(context, notificationInfo.packageName) ?: return null
        // When the whitelist check passes, this notification yields no data.
        val matched = checkIsWhiteList(pageRule, topComponent)
        if (matched) {
            LogUtil.logWarn("NotificationHandler", "current activity in whiteList")
            return null
        }

        val precondition = pageRule.precondition

        // 检查是否有对应的规则，且通知名符合
        if (!precondition.isNullOrEmpty()) {
            // The precondition is tested against the title only; an invalid pattern counts as no
            // match.
            val hasPrecondition = matchesPrecondition(notificationInfo.title, precondition)
            if (!hasPrecondition) {
                LogUtil.logWarn("NotificationHandler", "no matched precondition")
                return null
            }
        }

        val extractedData = mutableMapOf<String, String>()
        // 按顺序提取所有字段
        for (rule in pageRule.rules) {
            for (field in rule) {
                val fieldName = field.key
                val ruleValues = field.value
                val value = extractValueForField(pageRule.rulePrice, fieldName, notificationInfo.title, notificationInfo.content, ruleValues)
                if (!value.isNullOrEmpty()) {
                    extractedData[fieldName] = value
                }
            }
        }
        // The category lookup runs only when no rule produced a recipient. It replaces any
        // extracted "category" value, possibly with "".
        if (!extractedData.containsKey("recipient")) {
            val result = extractCategory(pageRule, notificationInfo)
            extractedData["category"] = result.first
            extractedData["recipient"] = result.second
        }

        // 解析收入或支出类型
        val transactionType = extractTransactionType(notificationInfo, pageRule.rulePrice, pageRule.income, pageRule.expense)
        transactionType?.let {
            extractedData["transactionType"] = it
        }
        
        // Null when every value is empty; for example, {category="", recipient=""} with nothing
        // else extracted becomes null, and start then reports failure.
        return extractedData.takeIf { it.values.any { v -> v.isNotEmpty() } }
    }

    /**
     * 根据正则表达式从文本中提取值
     */
    private fun extractValue(text: String, regexPattern: String): String? {
        try {
            val match = Regex(regexPattern, RegexOption.IGNORE_CASE).find(text)
            LogUtil.logWarn("NotificationHandler", "extractValue groupValues：${match?.groupValues}")
            // Group 0, the whole match, is dropped, so the first non-empty capture group is
            // returned. A pattern without capture groups yields null even when it matches. An
            // invalid pattern is caught here and also yields null.
            return match?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }
        } catch (e: Throwable) {
            LogUtil.logWarn("NotificationHandler", "extractValue exception：${e.message}")
        }
        return null
    }

    /**
     * 根据字段类型提取值
     */
    private fun extractValueForField(rulePrice: String, fieldName: String, title: String, content: String, patterns: List<String>): String? {
        // Unlike the field patterns, rulePrice is compiled case-sensitively and is not wrapped in
        // a try.
        val priceRegex = Regex(rulePrice)
        val text = if (fieldName == "price" && priceRegex.containsMatchIn(title)) {
            title
        } else {
            content
        }
        
        // 依次尝试所有规则，直到找到匹配的值
        for (pattern in patterns) {
            val value = extractValue(text, pattern)
            if (value != null) {
                LogUtil.logWarn("NotificationHandler", "extractValues value：${value},text：${title}、${content}")
                return value
            }
        }
        return null
    }


    /**
     * 获取指定包名的通知提取规则
     */
    private suspend fun getNotificationRules(context: Context, packageName: String): NotificationPageRule? {
        LogUtil.logWarn("NotificationHandler", "getNotificationRules, packageName: $packageName")
        var currentVersion = getVersionName(context, packageName)
        // 若获取不到版本号，设置为1.0.0
        if (currentVersion == null) {
            // The fallback version lets the repository lookup run even when the posting app's
            // version cannot be read.
            currentVersion = "1.0.0"
        }
        val targetPackage = packageName
        val matchRule = ruleManager.getNotificationPageRule(targetPackage, currentVersion)

        LogUtil.logWarn("NotificationHandler", "found notification rule for pageRule: $matchRule")

        if (matchRule == null) {
            LogUtil.logWarn("NotificationHandler", "found no notification rule for version: $currentVersion")
            return null
        } else {
            return matchRule
        }
    }
    
    /**
     * 处理通知信息的主要方法
     */
    private suspend fun handleNotification(notificationInfo: NotificationInfo): Boolean {
        LogUtil.logWarn("NotificationHandler", "startExtract notificationInfo：$notificationInfo")
        // Without a top activity no lookup happens; the false result makes start call
        // onExtractFailed.
        val topComponent = OplusActivityManagerUtils.getTopActivityComponentName() ?: run {
            LogUtil.logWarn("NotificationHandler", "topComponent is null")
            return false
        }
        val data = extractPaymentData(context, topComponent, notificationInfo)

        LogUtil.logWarn("NotificationHandler", "extractPaymentData result：${data}")
        if (data == null) {
            return false
        }
        // Tracking and saving happen only for a non-null result, and tracking comes first.
        trackAutoPayment(topComponent)
        saveExtractedData(context, topComponent.className, notificationInfo.packageName, data)
        return true
    }

    private fun matchesPrecondition(text: String, precondition: String): Boolean {
        return try {
            val regex = Regex(precondition, RegexOption.IGNORE_CASE)
            regex.containsMatchIn(text)
        } catch (e: Throwable) {
            LogUtil.logWarn("NotificationHandler", "matchesPrecondition exception:${e.message}")
            false
        }
    }

    fun start(notificationInfo: NotificationInfo) {
        // Exceptions escaping handleNotification, such as a PatternSyntaxException from an
        // uncaught Regex constructor, are logged and reported the same way as a false result.
        val handler = CoroutineExceptionHandler { _, exception ->
            LogUtil.logWarn("NotificationHandler", "extractPaymentData exception：${exception.message}")
            DeviceSubtype.onExtractFailed(context)
        }
        scope.launch(handler) {
            val success = handleNotification(notificationInfo)
            if (!success) {
                DeviceSubtype.onExtractFailed(context)
            }
        }
    }

    private fun saveExtractedData(context: Context, activityName: String, packageName: String, dataMap: Map<String, String>) {
        // Collection is handed to runInBackground rather than run on this coroutine, with the
        // trigger time taken at this call.
        runInBackground {
            DataCollectManager.getInstance().startCollect(context,
                CollectStartInfo.createStartInfo(
                    context, TriggerType.AUTO_PAYMENT_NOTIFICATION, System.currentTimeMillis(), activityName, packageName,
                    dataMap
                ))
        }
    }

    // 埋点：自动记账通知
    private fun trackAutoPayment(topComponent: ComponentName?) {
        // Sends the trigger value plus the top component's package and class, then sets the same
        // component and the "auto_bill" scene on DSTrack.
        PrisaVanStartTrack.track(context, TriggerType.AUTO_PAYMENT_NOTIFICATION.value, topComponent?.packageName, topComponent?.className)
        DSTrack.setComponent(topComponent)
        DSTrack.setSceneCategory("auto_bill")
    }

    companion object
}

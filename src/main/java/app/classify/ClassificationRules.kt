/*
 * Picks a category by testing rules in list order and returning the category of the first rule
 * whose regex matches the value in full, ignoring case. classifyFields takes each rule's value
 * from the first entry of that rule's field in the map, while classifyValue tests one value
 * against every rule. An empty rule list, no match or a PatternSyntaxException gives "other".
 */
package app.classify

import com.coloros.commons.LogUtil
import java.util.regex.PatternSyntaxException

object ClassificationRules {

    private const val TAG = "ClassificationRules"
    private const val PARENT_CATEGORY_DEFAULT = "other"

    fun classifyFields(processedData: Map<String, List<String>>, rules: List<ClassificationRule>): String {
        return try {
            if (rules.isEmpty()) {
                //使用默认匹配结果
                LogUtil.logDebug(TAG, "rules is empty, use default category")
                return PARENT_CATEGORY_DEFAULT
            }
            LogUtil.logDebug(TAG, "classification rule size: ${rules.size}")
            var result: String? = null
            //有序的逐个匹配
            for (rule in rules) {
                // A missing key, an empty list or an empty first entry gives "", and that rule is
                // skipped rather than tested.
                val fieldValue = processedData[rule.field]?.firstOrNull().orEmpty()

                if (fieldValue.isNotEmpty()) {
                    result = matchRule(fieldValue, rule)
                } else {
                    LogUtil.logDebug(TAG, "fieldValue is empty, skip rule: ${rule.name}")
                }
                // 如果规则匹配成功，返回分类
                if (null != result) {
                    break
                }
            }

            // The return inside run leaves the function with the default, so the try yields result
            // only when a rule matched.
            result ?: run {
                //使用默认匹配结果
                LogUtil.logDebug(TAG, "no rule matched, use default category")
                return PARENT_CATEGORY_DEFAULT
            }
        } catch (e: PatternSyntaxException) {
            LogUtil.logErrorDetail(TAG, "classification error: ${e.message}")
            PARENT_CATEGORY_DEFAULT
        }
    }

    fun classifyValue(processedValue: String, rules: List<ClassificationRule>): String {
        return try {
            if (rules.isEmpty()) {
                //使用默认匹配结果
                LogUtil.logDebug(TAG, "rules is empty, use default category")
                return PARENT_CATEGORY_DEFAULT
            }
            var result: String? = null
            //有序的逐个匹配
            for (rule in rules) {
                // Unlike classifyFields, an empty value is still tested, so a rule such as .* can
                // match it.
                result = matchRule(processedValue, rule)
                // 如果规则匹配成功，返回分类
                if (null != result) {
                    break
                }
            }

            result ?: run {
                //使用默认匹配结果
                LogUtil.logDebug(TAG, "no rule matched, use default category")
                return PARENT_CATEGORY_DEFAULT
            }
        } catch (e: PatternSyntaxException) {
            LogUtil.logErrorDetail(TAG, "classification error: ${e.message}")
            PARENT_CATEGORY_DEFAULT
        }
    }

    private fun matchRule(fieldValue: String, rule: ClassificationRule): String? {
        return if (matchRegex(fieldValue, rule)) {
            LogUtil.logDebug(TAG, "classification success: ${rule.name}, category: ${rule.category}")
            rule.category
        } else {
            null
        }
    }

    fun matchRegex(fieldValue: String, rule: ClassificationRule): Boolean {
        LogUtil.logDebug(TAG, "classification rule: field=${rule.field}, value='$fieldValue', rule='${rule.regex}', category=${rule.category}")
        return try {
            // The regex is compiled on each call, and matches needs the whole value: pay matches
            // PAY but not payment.
            val regex = Regex(rule.regex, RegexOption.IGNORE_CASE)
            regex.matches(fieldValue)
        } catch (e: PatternSyntaxException) {
            // A bad pattern counts as no match, so the loop goes on to the next rule.
            LogUtil.logErrorDetail(TAG, "regex PatternSyntaxException error: ${rule.regex}, ${e.message}")
            false
        }
    }

}

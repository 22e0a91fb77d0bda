/*
 * Builds JSON command strings by filling text templates with String.format instead of a JSON
 * library. When onlyFocusWindow is true, every builder uses the template without package_name. An
 * empty stamp is replaced with the current epoch milliseconds. rule_param, the webview class list
 * and enhance go in unquoted, so they land as raw JSON values, while the other fields are quoted
 * strings.
 */
package com.oplus.smartanalysis.util

class RuleParamUtil {
    companion object {


        /**
         * rule_param is inserted unquoted, so the caller's text becomes the JSON value as given;
         * for example {"a":1} stays an object.
         */
        private const val RULE_PARAM_TEMPLATE_WITHOUT_PKGNAME ="{\"cmd_type\": \"%s\",\"stamp\": \"%s\",\"rule_param\":%s}"

        private const val RULE_PARAM_TEMPLATE =
            "{\"cmd_type\": \"%s\",\"package_name\": \"%s\",\"stamp\": \"%s\",\"rule_param\":%s}"

        private const val RULE_PARAM_TEMPLATE_ACTIVITY =
            "{\"cmd_type\": \"%s\",\"package_name\": \"%s\",\"stamp\": \"%s\",\"rule_param\": %s, \"window_title\":\"%s\"}"

        /**
         * The HTML templates fix rule_param to an empty object; enhance formats as the bare
         * literal true or false, and webview_class_name as a bare array from getListString.
         */
        private const val HTML_RULE_PARAM_TEMPLATE_WITHOUT_PKGNAME ="{\"cmd_type\": \"%s\",\"stamp\": \"%s\",\"webview_class_name\": %s,\"h5_extra\": \"%s\",\"rule_param\":{},\"enhance\": %s}"

        private const val HTML_RULE_PARAM_TEMPLATE =
            "{\"cmd_type\": \"%s\",\"package_name\": \"%s\",\"stamp\": \"%s\",\"webview_class_name\": %s,\"h5_extra\": \"%s\",\"rule_param\":{},\"enhance\": %s}"

        val WEB_VIEW_CLASS_NAME = listOf(
            "com.qihoo.browser.browser.tab.CustomWebView",
            "com.vivo.v5.webkit.WebViewV5",
            "alook.browser.tab.TabWebView",
            "com.huawei.android.webview.chromium.hwwebview.HwWebView",
            "com.ifeng.news2.widget.IfengWebView",
        )

        /**
         * Renders a list as JSON array text by wrapping each item in double quotes, with commas
         * only between items: listOf("a", "b") gives ["a","b"], and null or empty gives [].
         */
        private fun getListString(list: List<String>?): String {
            if (list.isNullOrEmpty()) {
                return "[]"
            }

            val builder = StringBuilder()
            for ((index, item) in list.withIndex()) {
                builder.append("\"")
                builder.append(item)
                builder.append("\"")
                if (index != list.size - 1) {
                    builder.append(",")
                }
            }

            return "[$builder]"
        }

        /**
         * package_name is the only argument dropped in focus-window mode; h5_extra stays quoted in
         * both branches.
         */
        fun getFormatHtmlRuleParam(
            cmd_type: String,
            package_name: String,
            stamp: String,
            onlyFocusWindow: Boolean,
            webview_class_name: List<String>?,
            h5_extra: String,
            enhance: Boolean
        ): String {
            val format: String
            if (onlyFocusWindow){
                format = String.format(HTML_RULE_PARAM_TEMPLATE_WITHOUT_PKGNAME,
                    cmd_type,
                    stamp.ifEmpty { System.currentTimeMillis().toString() },
                    getListString(webview_class_name),
                    h5_extra,
                    enhance)
            }else{
                format = String.format(HTML_RULE_PARAM_TEMPLATE,
                    cmd_type,
                    package_name,
                    stamp.ifEmpty { System.currentTimeMillis().toString() },
                    getListString(webview_class_name),
                    h5_extra,
                    enhance)
            }
            return format
        }

        fun getFormatRuleParam(
            cmd_type: String,
            package_name: String,
            stamp: String,
            onlyFocusWindow: Boolean,
            rule_param: String
        ): String {
            val format: String
            // A non-empty stamp passes through unchanged; an empty one is computed separately in
            // each branch from System.currentTimeMillis at call time.
            if (onlyFocusWindow){
                format = String.format(RULE_PARAM_TEMPLATE_WITHOUT_PKGNAME,
                    cmd_type,
                    stamp.ifEmpty { System.currentTimeMillis().toString() },
                    rule_param)
            }else{
                format = String.format(RULE_PARAM_TEMPLATE,
                    cmd_type,
                    package_name,
                    stamp.ifEmpty { System.currentTimeMillis().toString() },
                    rule_param)
            }
            return format
        }

        fun getFormatRuleParamActivity(
            cmd_type: String,
            package_name: String,
            stamp: String,
            onlyFocusWindow: Boolean,
            rule_param: String,
            activityName: String,
        ): String {
            val format: String
            // In focus-window mode this reuses the plain template, so package_name and
            // window_title are both dropped; otherwise activityName fills window_title.
            if (onlyFocusWindow){
                format = String.format(RULE_PARAM_TEMPLATE_WITHOUT_PKGNAME,
                    cmd_type,
                    stamp.ifEmpty { System.currentTimeMillis().toString() },
                    rule_param)
            }else{
                format = String.format(RULE_PARAM_TEMPLATE_ACTIVITY,
                    cmd_type,
                    package_name,
                    stamp.ifEmpty { System.currentTimeMillis().toString() },
                    rule_param,
                    activityName)
            }
            return format
        }


    }
}

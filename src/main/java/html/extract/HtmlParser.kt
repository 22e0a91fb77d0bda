package html.extract

import app.launch.ObserveLog
import com.oplus.ixvitor.collect.ICollector
import org.json.JSONArray
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import util.formatStrings

/**
 * HTML parsing collector.
 * Supports CSS selector-based parsing with multiple result types.
 */
class HtmlParser : ICollector<HtmlParser.In, HtmlParser.Out>() {

    companion object {
        private const val TAG = "HtmlParser"
        
        /**
         * 从 JSONArray 格式中提取小程序 HTML 字符串
         * 
         * 处理流程：
         * 1. 将输入字符串解析为 JSONArray
         * 2. 根据数组长度选择元素：多个元素取最后一个（索引 length-1），否则取索引 0
         * 3. 如果该元素是 JSONArray，根据其长度选择内部元素：长度 > 1 取索引 1，否则取索引 0
         * 4. 如果该元素是以 "[" 开头的字符串（且不以 "<" 开头），尝试再次解析为 JSONArray 并按同样规则取元素
         * 5. 将提取的元素转换为字符串返回
         * 
         * @param h5Text 可能是 JSONArray 格式的字符串
         * @return 提取后的字符串，如果输入为空或解析失败则返回空字符串
         */
        fun parseMiniProgramHtml(h5Text: String?): String {
            if (h5Text.isNullOrEmpty()) {
                ObserveLog.error(TAG, "getMiniProgramHtml: h5Text is null or empty")
                return ""
            }

            var htmlString: String = ""
            try {
                // An empty array makes get(0) throw, so "[]" ends up in the outer catch and yields
                // "". For example, ["x", ["meta","<div>"]] picks the last element, a two-item
                // array, and returns "<div>".
                val jsonArray = JSONArray(h5Text)
                ObserveLog.debug(TAG, "wechat html jsonArray: ${jsonArray.length()}")

                // 根据数组长度选择元素：
                // - 如果数组有多个元素，取最后一个
                // - 如果数组只有一个元素，取它
                var content = if (jsonArray.length() > 1) {
                    // 多个元素：取最后一个
                    jsonArray.get(jsonArray.length() - 1)
                } else {
                    // 只有一个元素：取索引 0
                    jsonArray.get(0)
                }

                // 处理该元素：如果是 JSONArray，根据其长度选择内部元素
                val finalContent = when (content) {
                    is JSONArray -> {
                        // 元素是 JSONArray，根据其长度选择：
                        // - 如果长度 > 1，取索引 1
                        // - 如果长度 <= 1，取索引 0
                        if (content.length() > 1) {
                            // An empty nested array throws here and the outer catch returns "".
                            content.get(1)
                        } else {
                            content.get(0)
                        }
                    }
                    is String -> {
                        // 元素是字符串，若看起来是 JSON 数组则再次解析
                        val trimmed = content.trim()
                        when {
                            // 以 "<" 开头，直接使用
                            trimmed.startsWith("<") -> content
                            // Object-like strings are returned as they are and never parsed.
                            trimmed.startsWith("{") && !trimmed.startsWith("[") -> {
                               content
                            }
                            trimmed.startsWith("[") -> {
                                // 尝试解析为JSONArray
                                try {
                                    // This parses the untrimmed string. If it is "[]", get(0)
                                    // throws and the catch below returns the string itself.
                                    val innerArray = JSONArray(content)
                                    if (innerArray.length() > 1) {
                                        innerArray.get(1)
                                    } else {
                                        innerArray.get(0)
                                    }
                                } catch (e: Exception) {
                                    // 解析失败，使用原始字符串
                                    ObserveLog.warn(TAG, "Failed to parse string as JSONArray, using as-is: ${e.message}")
                                    content
                                }
                            }
                            else -> content
                        }
                    }
                    else -> content
                }

                // 将提取的内容转换为字符串
                htmlString = finalContent.toString()
            } catch (e: Exception) {
                // Any parse or index failure gives "", never a partial result.
                ObserveLog.errorWithThrowable(TAG, "Failed to parse HTML from JSONArray", e)
                htmlString = ""
            }

            return htmlString
        }
    }

    data class In(
        val listNodeRule: QueryRule? = null,
        val itemNodeRule: List<QueryRule>? = null,
        val html: String?,
        val rules: List<QueryRule>?
    ) : ICollector.In()

    data class Out(
        val results: List<Map<String, String>>?
    ) : ICollector.Out()

    data class QueryRule(
        val fieldKey: String,
        val findType: Int,          // 0: CLASS, 1: ID, 2: TAG
        val resultType: Int,        // 0: ALL_TEXT, 1: FIRST_ATTR, 2: LAST_ATTR, 3: LABEL_NAME_SON, 4: LABEL_NAME_NEXT, 5: LAST_OWN_TEXT
        val key: String? = null,  // CSS selector (class name, id, or tag)
        val label: String? = null,
        val tag: String? = null,
        val attr: String? = null
    )

    override fun collect(param: In, callBack: (Int, Out?) -> Unit) {
        ObserveLog.debug(TAG, "HtmlParser start collect")

        // Check input data
        if (param.html.isNullOrEmpty()) {
            ObserveLog.warn(TAG, "HtmlParser collect: html is null or empty")
            // -1 is the failure code; success is reported as 1 below.
            callBack(-1, null)
            return
        }

        // Check rules
        val rules = param.rules
        if (rules.isNullOrEmpty()) {
            ObserveLog.warn(TAG, "HtmlParser collect: rules is empty")
            callBack(-1, null)
            return
        }

        ObserveLog.debug(TAG, "HtmlParser collect: parsing html once for ${rules.size} rules")

        try {
            // Parse HTML once
            val document = Jsoup.parse(param.html)
            val baseNodeList = mutableListOf<Element>()
            // Nodes from every item rule are collected in rule order. An element matched by
            // several rules is added once per match.
            param.itemNodeRule?.let { baseNodes ->
                if (baseNodes.isNotEmpty()) {
                    baseNodes.forEach { baseNode ->
                        baseNodeList.addAll(selectElements(document, baseNode))
                    }
                }
            }
            // Only the first match of the list rule counts. Its children() nodes are appended after the
            // item nodes.
            param.listNodeRule?.let { batchNode ->
                selectElements(document, batchNode).firstOrNull()?.children()?.let {
                    baseNodeList.addAll(it)
                }
            }
            // With no item or list nodes, every rule runs once against the whole document, giving
            // at most one result map.
            if (baseNodeList.isEmpty()) {
                baseNodeList.add(document)
            }
            ObserveLog.debug(TAG, "HtmlParser collect: baseNodeList has ${baseNodeList.size} rules")
            val results = mutableListOf<Map<String, String>>()
            baseNodeList.forEach { baseElement ->
                ObserveLog.debug(TAG, "HtmlParser collect under node: ${baseElement.className()}")
                val ruleMap = mutableMapOf<String, String>()
                rules.forEach { rule ->
                    try {
                        val value = extractValue(baseElement, rule)
                        ObserveLog.debug(TAG, "HtmlParser collect: ${rule.fieldKey} = $value")
                        // Empty values are left out, so a missing key means nothing was found.
                        if (value.isNotEmpty()) {
                            ruleMap[rule.fieldKey] = value
                        }
                    } catch (e: Exception) {
                        ObserveLog.errorWithThrowable(TAG, "HtmlParser collect: error processing ${rule.fieldKey}", e)
                    }
                }
                // Nodes where every rule came back empty add no map, so results can be shorter
                // than baseNodeList. It can even be empty while the callback still reports 1.
                if (ruleMap.isNotEmpty()) {
                    results.add(ruleMap)
                }
            }
            val parseOutput = Out(results = results)
            callBack(1, parseOutput)

        } catch (e: Exception) {
            ObserveLog.errorWithThrowable(TAG, "extract failed: findType=${rules.formatStrings()}", e)
            callBack(-1, null)
        }
    }

    /**
     * Extract value from HTML based on rule configuration.
     * Uses Jsoup CSS selectors and methods.
     */
    fun extractValue(element: Element, rule: QueryRule): String {
        // Select target elements using CSS selector
        val targetElements = selectElements(element, rule)

        if (targetElements.isNullOrEmpty()) {
            return ""
        }

        // Extract field value based on result type
        return extractField(targetElements, rule) ?: ""
    }

    /**
     * Select target elements using CSS selector based on findType.
     */
    fun selectElements(element: Element, rule: QueryRule): List<Element> {
        val keyStr = rule.key
        if (keyStr.isNullOrEmpty()) {
            return emptyList()
        }

        val targetElements: List<Element> = when (rule.findType) {
            // Any findType other than 0, 1 or 2 selects nothing, so the rule yields "".
            0 -> {
                // ByClass: keep only elements with exactly one entry in classNames()
                element.getElementsByClass(keyStr)
                    .asSequence()
                    .filter { it.classNames().size == 1 }
                    .toList()
            }
            1 -> {
                // ById: single element
                element.getElementById(keyStr)?.let { listOf(it) } ?: emptyList()
            }
            2 -> {
                // ByTag: CSS selector
                element.select(keyStr)
            }
            else -> emptyList()
        }

        if (targetElements.isEmpty()) {
            return emptyList()
        }

        return targetElements
    }

    /**
     * Helper method to extract label text from elements.
     * @param elements List of elements to search
     * @param label The CSS selector for label (can be null)
     * @param tag Text the label element must contain (can be null)
     * @param isNext If true, read the text of the label's nextElementSibling(); otherwise of its previousElementSibling()
     */
    fun extractLabelText(
        elements: List<Element>,
        label: String?,
        tag: String?,
        isNext: Boolean = true
    ): String? {
        // The first element that gives non-null text wins. A label that matches but has no
        // nextElementSibling()/previousElementSibling() is skipped, and the search moves on to the
        // next element.
        return elements.firstNotNullOfOrNull { it ->
            val labelText = when {
                // Without a label selector, the element itself acts as the label, subject to the
                // tag filter.
                label.isNullOrEmpty() -> if (tag.isNullOrEmpty() || it.text().contains(tag)) it else null
                else -> it.select(label).firstOrNull {
                    tag.isNullOrEmpty() || it.text().contains(tag)
                }
            }
            if (labelText != null) {
                if (isNext) labelText.nextElementSibling()?.text() else labelText.previousElementSibling()?.text()
            } else null
        }
    }

    /**
     * Extract field value from elements based on result type:
     * - ALL_TEXT: format the texts of all elements
     * - FIRST_ATTR / LAST_ATTR / LAST_OWN_TEXT: read from the first or last element
     * - LABEL_NAME_SON / LABEL_NAME_NEXT: read the text related to a matching label
     * - Other types: text of the first element
     */
    fun extractField(elements: List<Element>, rule: QueryRule): String? {
        // The trailing ?: "" means callers always get a non-null string, even though the return
        // type allows null.
        return when {
            rule.resultType == 0 -> {
                // ALL_TEXT: all elements' text
                elements.map { it.text() }.formatStrings()
            }
            else -> {
                // Get target element(s) according to resultType
                when (rule.resultType) {
                    1 -> { // FIRST_ATTR
                        // Get first element
                        extractFromElement(elements.firstOrNull(), rule.label, rule.tag, rule.attr)
                    }

                    2 -> { // LAST_ATTR
                        // Get last element
                        extractFromElement(elements.lastOrNull(), rule.label, rule.tag, rule.attr)
                    }

                    // Type 3 reads the label's nextElementSibling() text and type 4 reads its previousElementSibling() text.
                    3 -> { // LABEL_NAME_SON
                        extractLabelText(elements, rule.label, rule.tag, isNext = true)
                    }

                    4 -> { // LABEL_NAME_NEXT
                        extractLabelText(elements, rule.label, rule.tag, isNext = false)
                    }

                    5 -> { // LAST_OWN_TEXT
                        // Get last element, optionally with label/tag
                        extractFromElement(elements.lastOrNull(), rule.label, rule.tag, rule.attr, owner = true)
                    }

                    else -> {
                        // Default: get first element
                        elements.firstOrNull()?.text()
                    }
                }
            }
        } ?: ""
    }

    /**
     * Extract attribute or text from a single element.
     * Handles attribute extraction, label/tag-based search, and text extraction.
     */
    fun extractFromElement(
        el: Element?,
        label: String?,
        tag: String?,
        attr: String?,
        owner: Boolean = false
    ): String {
        // Precedence is attr first, then label together with tag, then the element's own text.
        if (el == null) return ""

        return when {
            !attr.isNullOrEmpty() -> {
                // Get attribute
                el.attr(attr)
            }
            // Both label and tag must be set. With only one of them, the element's text is read
            // directly.
            !label.isNullOrEmpty() && !tag.isNullOrEmpty() -> {
                // Find the first label element whose text contains tag, then read the text of its nextElementSibling()
                val selectText = el.select(label).firstOrNull { it -> it.text().contains(tag) } ?: return ""
                val text = selectText.let {
                    (if (owner) it.nextElementSibling()?.ownText() else it.nextElementSibling()?.text())
                }
                ObserveLog.debug(TAG, "HtmlParser selectText=$text")
                text
            }
            else -> {
                // Get text directly
                if (owner) el.ownText() else el.text()
            }
        } ?: ""
    }

}

/*
 * Holds one extraction rule set and applies it to captured AssistStructure windows. match first
 * picks a node to work from: the first window rule that returns nodes decides the candidates.
 * Among those, it takes the first node that passes a precondition, or simply the first node when
 * there are no preconditions. Every view-hierarchy rule then writes into one shared MatchContent.
 * classify turns that content into a category, and extractDataFields turns it into per-field
 * string lists. The returned map adds "category" and "pageId" on top of the extracted fields.
 */
package app.prisavan.rule

import android.app.assist.AssistStructure
import app.classify.ClassificationRule
import app.classify.ClassificationRules
import app.extension.decodeBase64Twice
import app.rule.getBitmap
import extractrule.ChildrenRule
import extractrule.ConditionRule
import extractrule.WindowRuleNode
import com.coloros.commons.LogUtil
import com.google.gson.annotations.SerializedName
import java.util.regex.PatternSyntaxException
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

/**
 * Gson fills the properties from the serialized names; preconditions and classificationRules may
 * be absent and are then null.
 */
data class Rule2(
    // 需要提取的字段列表
    @SerializedName("dataList")
    val dataList: List<DataDef>,

    // 窗口匹配规则列表
    @SerializedName("window")
    val windowRule: List<WindowRuleNode>,

    // 前置条件规则列表
    @SerializedName("precondition")
    val preconditions: List<ConditionRule>?,

    // 视图层次规则
    @SerializedName("viewHierarchy")
    val viewHierarchyRules: List<ChildrenRule>,

    // 分类规则列表
    @SerializedName("classificationRules")
    val classificationRules: List<ClassificationRule>?
) {
    /**
     * 应用分类规则
     * @param matchContent 包含匹配字段内容的对象
     * @return 分类类别，默认为 "other"
     */
    fun classify(matchContent: MatchContent): String {
        val rule = classificationRules
        // Without classification rules no fields are read and the category is always "other".
        if (rule.isNullOrEmpty()) return "other"
        // 提取分类规则中的字段名称
        val requiredFields =
            rule.map { it.field }
                .toSet()

        // 初始化字段内容映射
        val fieldContents = mutableMapOf<String, List<String>>()

        // 遍历当前数据列表的字段定义
        this.dataList.forEach { data ->
            // 检查当前字段是否在分类规则所需的字段中
            if (requiredFields.contains(data.key)) {
                // 获取当前字段的所有匹配节点
                val matchedNodes =
                    matchContent.matched[data.key]
                // Fields with no matched nodes are left out of the map rather than given an empty
                // list. Attribute types other than "1" and "3", including "2", contribute empty
                // strings here.
                if (matchedNodes != null)
                    fieldContents[data.key] = matchedNodes.map { nodeWrapper ->
                        when (data.attributeType) {
                            "1" -> nodeWrapper.proxy.text?.toString() ?: ""
                            "3" -> nodeWrapper.proxy.contentDescription?.toString()
                                ?: ""

                            else -> ""
                        }
                    }
            }
        }

        val classifyField = ClassificationRules.classifyFields(
            fieldContents, rule
        )
        // 应用分类规则并返回分类结果
        return classifyField
    }

    /**
     * 提取属性字段中的内容
     * @param attribute 属性字符串
     * @param extractRegex 正则表达式，用于提取信息
     * @return 提取的内容，如果未匹配到则返回原始属性字符串
     */
    fun extractAttribute(attribute: String, extractRegex: String): String {
        try {
            // An invalid pattern makes the Regex constructor throw PatternSyntaxException. That is
            // logged, and the method falls through to returning the input unchanged.
            val wajavaRegexMatcher = Regex(extractRegex)
            val matchResult = wajavaRegexMatcher.find(attribute)
            // Example: "Total: 42" with "Total: (\d+)" gives groups ["Total: 42", "42"], and
            // dropping the whole match leaves "42". With "\d+" there are no groups, so the whole
            // match "42" is used. An empty capture group is skipped in the same way.
            if (matchResult != null) {
                // 取第一个非空的分组，没有则使用整个匹配内容
                val result = matchResult.groupValues.drop(1).firstOrNull { group ->
                    group.isNotEmpty()
                } ?: matchResult.value
                LogUtil.logDebug(
                    "AssistStructureRule",
                    "extract success, result: $result extractRegex: $extractRegex"
                )
                return result
            }
            // Reached when the pattern is valid but finds nothing in the attribute.
            LogUtil.logDebug("AssistStructureRule", "extract failed")
        } catch (e: PatternSyntaxException) {
            LogUtil.logErrorDetail(
                "AssistStructureRule",
                "extract PatternSyntaxException error: ${e.message}"
            )
        }

        // 如果提取失败，则返回原始属性
        return attribute
    }

    /**
     * 主方法，用于解析视图层次结构并提取所需信息
     * @param targetList AssistStructure 的列表
     * @return 提取的字段映射
     */
    fun match(targetList: List<AssistStructure>): Map<String, List<String>> {
        LogUtil.logWarn("AssistStructureRule", "match")
        // 使用第一个匹配成功的窗口规则的结果
        var matchedNodes: List<ViewNodeWrapper>? = null
        // The search stops at the first rule returning non-null, even an empty list. In that case
        // later window rules are not tried, and the method returns an empty map.
        for (rule in windowRule) {
            matchedNodes = rule.matchWindows(targetList)
            if (matchedNodes != null) {
                break
            }
        }

        if (matchedNodes.isNullOrEmpty()) {
            LogUtil.logWarn(
                "AssistStructureRule",
                "no matched window"
            )
            return emptyMap()
        }
        // 记录视图节点的调试信息
        logViewNodes(matchedNodes!!)
        // 取第一个匹配节点
        val deepestNode: ViewNodeWrapper? = matchedNodes!!.firstOrNull()

        // 检查前置条件规则是否匹配
        var nodeForRuleMatching: ViewNodeWrapper? = null
        // Nodes are tried in matched order, and the first one for which any precondition finds a
        // match is used. If none qualifies, nodeForRuleMatching stays null and the result is
        // empty.
        if (!preconditions.isNullOrEmpty()) {
            for (viewNode in matchedNodes!!) {
                // 检查是否有前置条件找到匹配的节点
                val isPreconditionMatched = preconditions.any { condition ->
                    condition.findMatch(viewNode) != null
                }
                if (isPreconditionMatched) {
                    LogUtil.logWarn(
                        "AssistStructureRule",
                        "matched precondition"
                    )
                    nodeForRuleMatching = viewNode
                    break
                } else {
                    LogUtil.logWarn(
                        "AssistStructureRule",
                        "no matched precondition"
                    )
                }
            }
        } else {
            LogUtil.logWarn("AssistStructureRule", "no precondition")
            // 如果没有前置条件，则使用第一个窗口节点
            nodeForRuleMatching = deepestNode
        }

        // 如果经过前置条件规则匹配后的节点为空，则返回空映射
        if (nodeForRuleMatching == null) {
            return emptyMap()
        }

        // 初始化提取需求映射
        val dataRequirements = LinkedHashMap<String, DataDef>()
        // Keys are deduplicated: a later DataDef with the same key replaces the earlier one but
        // keeps the first position in this LinkedHashMap.
        for (data in dataList) {
            dataRequirements[data.key] = data
        }
        // 初始化匹配内容
        val wajavaMatchContent = MatchContent(dataRequirements)
        // 规则应用逻辑
        for (rule in viewHierarchyRules) {
            // 应用当前规则到匹配内容
            rule.match(wajavaMatchContent, nodeForRuleMatching)
            LogUtil.logWarn(
                "AssistStructureRule",
                "Matched with rule: $rule, Match Content: ${wajavaMatchContent.matched}"
            )
        }
        // 使用 classify 方法处理分类规则
        val category = classify(wajavaMatchContent)
        // classify runs on the raw node text and content description, so the category ignores
        // extractRegex and replaceRegex.
        val extractedFieldsWithCategory = this.extractDataFields(wajavaMatchContent, targetList)
        // The fixed keys are written after extraction, so a dataList key named "category" or
        // "pageId" is overwritten.
        extractedFieldsWithCategory["category"] = listOf(category)
        // pageId comes from the rootHashCode entry in the chosen node's extras. It is 0 when there
        // are no extras, and Bundle.getInt also gives 0 when the key is missing.
        val pageId: Int = nodeForRuleMatching.proxy.extras?.getInt("rootHashCode") ?: 0
        LogUtil.logWarn("AssistStructureRule", "pageId is : $pageId")
        extractedFieldsWithCategory["pageId"] = listOf("$pageId")
        // 返回提取的字段映射
        return extractedFieldsWithCategory

    }

    // 从 MatchContent 中提取数据字段的函数
    fun extractDataFields(
        wajavaMatchContent: MatchContent,
        targetList: List<AssistStructure>
    ):
            MutableMap<String, List<String>> {
        // 初始化字段需求映射
        val dataRequirements = mutableMapOf<String, DataDef>()
        // Duplicate keys collapse to the last DataDef, so each key yields exactly one output
        // entry.
        for (data in dataList) {
            dataRequirements[data.key] = data
        }

        // 初始化用于存储提取字段的映射
        val fields = mutableMapOf<String, List<String>>()

        // 根据与规则的匹配情况提取字段
        for ((key, _) in dataRequirements) {
            val matchedNodes = wajavaMatchContent.matched[key]
            // 如果没有匹配节点，则应用默认值
            if (matchedNodes == null) {
                // A missing match yields a one-element list holding defaultValue, or an empty list
                // when the default is null or empty. The regexes below are not applied to
                // defaults.
                val default = dataRequirements[key]?.defaultValue
                // 应用默认值
                fields[key] = if (default.isNullOrEmpty()) {
                    listOf()
                } else {
                    listOf(default)
                }
            } else {
                // 按属性类型提取每个匹配节点的值并转换为字符串列表
                fields[key] = matchedNodes.mapIndexed { index, nodeWrapper ->
                    // 根据字段定义获取属性类型
                    val value: String = when (dataRequirements[key]!!.attributeType) {
                        // 从文本中提取值
                        "1" -> nodeWrapper.proxy.text?.toString() ?: ""
                        // 处理多展示的情况，从文本中提取值
                        "2" -> {
                            // runBlocking makes the calling thread wait for getBitmap. It is given
                            // the first structure's activity class name and a name built from key
                            // and position, e.g. "price_2" for the second node of key price. A
                            // null result becomes an empty string.
                            runBlocking {
                                async {
                                    getBitmap(
                                        nodeWrapper.proxy,
                                        targetList[0].activityComponent.className,
                                        "${key}_${index + 1}"
                                    ) ?: ""
                                }.await()
                            }
                        }
                        // 处理描述的情况，从描述中提取值
                        "3" -> nodeWrapper.proxy.contentDescription?.toString()
                            ?: ""

                        else -> ""
                    }
                    // The regex steps apply only to non-empty values, and extractRegex takes
                    // precedence. replaceRegex is used only when no extract pattern is set, and it
                    // deletes every match of it from the value.
                    val replaceRegex = dataRequirements[key]!!.replaceRegex
                    val extractRegex = dataRequirements[key]!!.extractRegex
                    // 如果值为空直接返回
                    if (value.isEmpty()) {
                        value
                    } else if (!extractRegex.isNullOrEmpty()) {
                        // 若存在提取正则，则应用正则
                        extractAttribute(value, extractRegex)
                        // 若存在替换正则，则应用正则
                    } else if (!replaceRegex.isNullOrEmpty()) {
                        Regex(replaceRegex).replace(value, "")
                    } else {
                        value
                    }
                }
            }
        }

        // 返回提取的字段映射
        return fields.toMutableMap()

    }

    /**
     * 递归记录视图节点的文本内容，如果存在的话
     * @param nodeList 要记录文本内容的节点列表
     */
    fun logViewNodes(nodeList: List<ViewNodeWrapper>) {
        // Each matched node's subtree is flattened into one string and passed through
        // decodeBase64Twice before logging. An empty string is logged when that call returns null.
        for (viewNode in nodeList) {
            val viewContent = StringBuilder() // 用于保存视图内容的 StringBuilder
            appendViewText(viewNode, viewContent)
            // 记录视图内容用于调试
            LogUtil.logLongInfo(
                "logViewNote",
                "view_content: ",
                viewContent.toString().decodeBase64Twice().orEmpty()
            )
        }
    }

    /**
     * Walks the tree depth-first, parent before children. A node is written only when its text or
     * content description is non-empty, but its children are visited either way.
     */
    fun appendViewText(node: ViewNodeWrapper, viewContent: StringBuilder) {
        val className = node.proxy.className
        val text = node.proxy.text
        val nodeText = text?.toString()
        val contentDescription = node.proxy.contentDescription
        if (nodeText?.isNotEmpty() == true || contentDescription?.isNotEmpty() == true) {
            viewContent.append("$className: Text = $nodeText,contentDescription = $contentDescription ==")
        }
        val childCount = node.proxy.childCount
        for (i in 0 until childCount) {
            appendViewText(
                node.children[i],
                viewContent
            ) // 使用 ViewNodeWrapper 而不是 getChildAt(i)
        }
    }

    override fun toString(): String {
        return "Rule(dataList=$dataList, windowRule=$windowRule, precondition=$preconditions, " +
                "viewHierarchyRule=$viewHierarchyRules, classificationRules=$classificationRules)"
    }

    companion object
}

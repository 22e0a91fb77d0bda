package com.oplus.gleanerservice.smart.read

import android.content.Context
import app.storage.TextRules
import app.storage.WordsUtils
import com.coloros.commons.LogUtil
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import text.ContentNode
import text.NodeFeatures
import textfeature.TextFeatures

/**
 * The app's page reader: turns the HTML of a web page into its title and body text.
 *
 * The page is parsed (jsoup) into a tree of [ContentNode]s, one a block element, whose text is the
 * element's whole text once no block element is left below it; branches whose class or id name
 * page furniture (WordsUtils) are left out, chains are compressed and empty leaves pruned. Each
 * leaf then gets its features (TextFeatures) and is body text when it reads like prose: it has
 * words, is no promotion, and holds punctuation or at least [MIN_PLAIN_LENGTH] characters.
 */
class SmartReadEngine private constructor() {
    private var logEnabled = false

    fun setLogEnabled(enabled: Boolean) {
        logEnabled = enabled
    }

    /** The reader works on the text alone: there is no model to load. */
    fun initialize(context: Context) {
        LogUtil.logDebug(TAG, "initialize")
    }

    fun release() {
        LogUtil.logDebug(TAG, "release")
    }

    /**
     * Title and body of the page (the body's paragraphs each begin with a line break), or null when
     * the page has neither. careful uses WordsUtils' stricter lists of page furniture.
     */
    fun extractArticle(
        html: String,
        packageName: String,
        url: String,
        className: String?,
        careful: Boolean,
    ): Pair<String, String>? {
        val document = Jsoup.parse(html, url)
        val root = buildNode(document.body() ?: return null, null, 0, 0, 1, careful) ?: ContentNode("body", null, 0)
        root.compressChains()
        root.pruneEmpty()
        if (logEnabled) {
            root.logTextTree()
        }
        val title = findTitle(document)
        val body = StringBuilder()
        for (leaf in leavesInOrder(root)) {
            leaf.addFeatures(TextFeatures.extractFeatures(leaf))
            leaf.addFeatures(TextFeatures.addTagSetFeatures(leaf, TextFeatures.inlineTags, "node"))
            leaf.addFeatures(TextFeatures.addTagSetFeatures(leaf.parent, TextFeatures.blockTags, "parent"))
            val text = leaf.text
            if (text != title && isBodyText(leaf.features, text)) {
                body.append(NodeFeatures(leaf, true).text)
            }
        }
        LogUtil.logDebug(TAG, "extractArticle $packageName/$className: title ${title.length}, body ${body.length}")
        return if (title.isEmpty() && body.isEmpty()) null else Pair(title, body.toString())
    }

    private fun buildNode(
        element: Element,
        parent: ContentNode?,
        depth: Int,
        position: Int,
        repeatCount: Int,
        careful: Boolean,
    ): ContentNode? {
        val tag = element.tagName()
        if (tag in WordsUtils.blockedTags || tag in SKIPPED_TAGS ||
            WordsUtils.shouldFilterByKeywords(element.className(), element.id(), careful)
        ) {
            return null
        }
        val node = ContentNode(tag, parent, depth, repeatCount, position)
        node.setTagName(tag)
        node.setClassName(element.className())
        if (element.select("*").none { it !== element && it.tagName() !in INLINE_TAGS }) {
            // Only inline elements below: the paragraph is read whole, its tags kept as words.
            element.getAllElements().forEach { node.addWord(it.tagName()) }
            node.addText(element.text())
            return node
        }
        node.addText(element.ownText())
        val children = element.children()
        children.forEachIndexed { index, child ->
            buildNode(child, node, depth + 1, index, children.size, careful)?.let { node.addChild(it) }
        }
        return node
    }

    /** Leaves in the page's order (ContentNode.getLeaves gives them level by level). */
    private fun leavesInOrder(node: ContentNode): List<ContentNode> =
        if (node.childCount == 0) listOf(node) else node.children.flatMap { leavesInOrder(it) }

    private fun isBodyText(features: Map<String, Double>?, text: String): Boolean {
        if (features == null || features["has_word_node"] != 1.0 || WordsUtils.isPromoText(text)) {
            return false
        }
        return features["contains_punctuation_node"] == 1.0 || text.length >= MIN_PLAIN_LENGTH
    }

    /** The document's title, else the first element named a title (WordsUtils.titleKeys), else h1. */
    private fun findTitle(document: org.jsoup.nodes.Document): String {
        val candidates = sequenceOf(document.title()) +
            WordsUtils.titleKeys.asSequence().map { key -> document.selectFirst("[class*=$key]")?.text().orEmpty() } +
            sequenceOf(document.selectFirst("h1")?.text().orEmpty())
        return candidates.map { TextRules.cleanText(it) }
            .firstOrNull { title -> title.isNotEmpty() && WordsUtils.ignoredTitles.none { title.startsWith(it) } }
            .orEmpty()
    }

    companion object {
        private const val TAG = "SmartReadEngine"
        private const val MIN_PLAIN_LENGTH = 20
        private val SKIPPED_TAGS = setOf("script", "style", "head", "template", "svg", "iframe")
        private val INLINE_TAGS = setOf(
            "a", "b", "i", "u", "em", "strong", "span", "small", "sup", "sub", "br", "font", "img", "code", "mark",
        )
        private val engine by lazy { SmartReadEngine() }

        @JvmStatic
        fun getInstance(): SmartReadEngine = engine
    }
}

/*
 * Builds and trims a tree of text nodes, each holding a word set, text fragments, an optional
 * feature map and links to its parent and children. Callers add children, words, text and features
 * while building. compressChains then folds single-child chains into their parents. pruneEmpty
 * removes leaves whose joined text is empty or noise, climbing to parents left childless.
 * Traversals are breadth-first, using an ArrayList as a queue; getLeaves feeds pruneEmpty, and
 * logTextTree prints one line per depth level through logLongText.
 */
package text;

import android.text.TextUtils;
import android.util.Log;

import app.storage.TextRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * 元素树节点类
 */

public class ContentNode {
    /**
     * Maximum number of characters per log call; longer text is split into chunks of this size.
     */
    private static final long TEXT_LOGCAT_END = 3072;
    public final List<ContentNode> children = new ArrayList<>();
    public final HashSet<String> words = new HashSet<>();
    public final List<String> textParts = new ArrayList<>();
    public String tagName = "";
    public String className = "";
    public ContentNode parent = null;
    public HashMap<String, Double> features = null;

    public int depth = 0;
    public int repeatCount = 1;
    public int position = 0;

    /**
     * The tag goes into the word set as the node's first word, not into tagName. repeatCount stays
     * 1 and position stays 0 in this constructor.
     */
    public ContentNode(String tag, ContentNode contentNode, int depth) {
        super();
        words.add(tag);
        this.parent = contentNode;
        this.depth = depth;
    }

    public ContentNode(String tag, ContentNode contentNode, int depth, int repeatCount, int position) {
        super();
        words.add(tag);
        this.parent = contentNode;
        this.depth = depth;
        this.repeatCount = repeatCount;
        this.position = position;
    }

    public void addChild(ContentNode child) {
        this.children.add(child);
    }

    //add features to node
    public void addFeatures(HashMap<String, Double> newFeatures) {
        if (newFeatures == null || newFeatures.isEmpty()) {
            return;
        }
        // The first non-empty map is stored by reference, so later putAll calls write into that
        // same map. Keys already present are overwritten.
        if (features == null) {
            //抽取特征
            features = newFeatures;
        } else {
            //更新特征
            features.putAll(newFeatures);
        }
    }

    public void addWord(String word) {
        words.add(word);
    }

    public void addText(String text) {
        // Null or empty text is skipped; any other text is stored after TextRules.cleanText.
        if (!TextUtils.isEmpty(text)) {
            textParts.add(TextRules.cleanText(text));
        }
    }

    /**
     * 提纯元素树 若子节点只有一个 则将子节点合并到当前节点
     */
    public void compressChains() {
        List<ContentNode> nodeToProcess = new ArrayList<>();
        nodeToProcess.add(this);
        while (!nodeToProcess.isEmpty()) {
            ContentNode tmpNode = nodeToProcess.remove(0);
            // A node with exactly one child absorbs that child's words and text, adopts its
            // children and is queued again. A chain A→B→C therefore collapses into A over repeated
            // passes. Nodes with several children are only descended into, and leaves end the
            // walk.
            if (tmpNode.children.size() == 1){
                ContentNode child = tmpNode.children.remove(0);
                if (!child.words.isEmpty())
                    tmpNode.words.addAll(child.words);
                if (!child.textParts.isEmpty())
                    tmpNode.textParts.addAll(child.textParts);
                tmpNode.children.clear();
                tmpNode.children.addAll(child.children);
                // Re-pointing parent keeps getParent correct for the climb in pruneEmpty after the
                // merge.
                for (ContentNode grandChild : child.children)
                    grandChild.parent = tmpNode;
                nodeToProcess.add(tmpNode);
            } else if (tmpNode.children.size() > 1) {
                nodeToProcess.addAll(tmpNode.children);
            }
        }
    }

    public int getChildCount() {
        return this.children.size();
    }

    public List<ContentNode> getChildren() {
        return this.children;
    }

    public int getDepth() {
        return this.depth;
    }

    public HashMap<String, Double> getFeatures() {
        return this.features;
    }

    public final List<ContentNode> getLeaves() {
        List<ContentNode> leaves = new ArrayList<>();
        List<ContentNode> nodeToProcess = new ArrayList<>();

        // Breadth-first walk that collects childless nodes in level order. The root itself is
        // returned when it has no children, and null entries are skipped.
        nodeToProcess.add(this);
        while (!nodeToProcess.isEmpty()) {
            ContentNode poll = nodeToProcess.remove(0);
            if (poll != null) {
                if (poll.children.isEmpty()) {
                    leaves.add(poll);
                } else {
                    nodeToProcess.addAll(poll.children);
                }
            }
        }
        return leaves;
    }

    public ContentNode getParent() {
        return this.parent;
    }

    public int getRepeatCount() {
        return this.repeatCount;
    }

    public int getPosition() {
        return this.position;
    }

    public HashSet<String> getWords() {
        return this.words;
    }

    public String getText() {
        if (textParts.isEmpty()) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (String textPart : textParts) {
            text.append(textPart);
        }
        return text.toString();
    }


    public final void logLongText(String tag, String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (text.length() <= TEXT_LOGCAT_END) {
            Log.e(tag, text);
        } else {
            String part;
            // Each pass logs a 3072-character prefix. For example, 7000 characters log as 3072,
            // then 3072, then the last 856.
            while (text.length() > TEXT_LOGCAT_END) {
                part = text.substring(0, (int) TEXT_LOGCAT_END);
                text = text.substring((int) TEXT_LOGCAT_END);
                Log.e(tag, part);
            }
            Log.e(tag, text);
        }
    }

    //可视化展示
    public void logTextTree() {
        StringBuilder treeText = new StringBuilder();
        List<ContentNode> nodeToProcess = new ArrayList<>();
        nodeToProcess.add(this);
        while (!nodeToProcess.isEmpty()) {
            ContentNode tmpNode = nodeToProcess.remove(0);
            List<ContentNode> nextLevel = new ArrayList<>();
            treeText.append(tmpNode.getText());
            treeText.append(" ");
            if (!tmpNode.children.isEmpty())
                nextLevel.addAll(tmpNode.children);
            // This inner loop drains every node still queued, so each outer pass writes one whole
            // depth level, each text followed by a space, and then a newline.
            while (!nodeToProcess.isEmpty()) {
                ContentNode c = nodeToProcess.remove(0);
                treeText.append(c.getText());
                treeText.append(" ");
                if (!c.children.isEmpty()) {
                    nextLevel.addAll(c.children);
                }
            }
            treeText.append("\n");
            nodeToProcess.addAll(nextLevel);
        }
        logLongText("TextNode", treeText.toString());
    }

    public void removeChild(ContentNode child) {
        this.children.remove(child);
    }

    /**
     * 提纯元素树 去除掉无用子节点
     */
    public void pruneEmpty() {
        String text;
        ContentNode parentNode;
        List<ContentNode> leaves = getLeaves();
        while (leaves.size() > 0) {
            // Leaves are taken from the end of the list. A parent left with no children is
            // appended and checked in turn, so removal climbs toward the root. The root has no
            // parent and is never removed.
            ContentNode node = leaves.remove(leaves.size() - 1);
            text = TextRules.joinText(node.textParts);
            // A node is dropped when its joined text is empty or TextRules.isNoiseText reports
            // noise. A leaf with real text stays, which stops the climb along that branch.
            if (node.children.isEmpty() && (TextUtils.isEmpty(text)
                    || TextRules.isNoiseText(text))) {
                parentNode = node.getParent();
                if (parentNode != null) {
                    parentNode.children.remove(node);
                    if (parentNode.children.isEmpty()) {
                        leaves.add(parentNode);
                    }
                }

            }
        }
    }

    public void setTagName(String node) {
        this.tagName = node;
    }

    public void setClassName(String classes) {
        this.className = classes;
    }

    public String getTagName() {
        return tagName;
    }

    public String getClassName() {
        return className;
    }

}

/*
 * Turns the text and tree position of a ContentNode into a map of named numeric features, mostly
 * 0/1 flags and clamped logarithms. extractFeatures drives it: it returns an empty map for empty
 * text, otherwise gathers raw counts from getBasicStats and getStopWordFeatures and passes them to
 * the add helpers, which write their keys into one shared map. addTagSetFeatures instead builds a
 * separate map with one flag per tag, and extractFeatures does not call it.
 */
package textfeature;

import android.text.TextUtils;

import app.storage.TextRules;
import app.storage.WordsUtils;
import text.ContentNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TextFeatures {
    public static final HashSet<String> inlineTags = Stream.of(new String[]{"a", "p", "td", "b", "li", "span", "i", "tr", "div", "strong", "em", "h3", "h2", "table", "h4", "small", "sup", "h1", "blockquote"}).collect(Collectors.toCollection(HashSet::new));
    public static final HashSet<String> blockTags = Stream.of(new String[]{"td", "div", "p", "tr", "table", "body", "ul", "span", "li", "blockquote", "b", "small", "a", "ol", "i", "form", "dl", "strong", "pre"}).collect(Collectors.toCollection(HashSet::new));
    public static final HashSet<String> breakTags = Stream.of(new String[]{"p", "div", "br", "hr", "table", "ath", "b", "h1", "h2", "h3"}).collect(Collectors.toCollection(HashSet::new));
    /**
     * Membership is tested with one-character strings, so full-width and ASCII marks are listed
     * separately; the ASCII comma is not in the set.
     */
    public static final HashSet<String> punctuation = Stream.of(new String[]{"、", "。", "《", "》", "：", "；", "？", "，", "！", ".", ":", ";", ".", "?", "!"}).collect(Collectors.toCollection(HashSet::new));
    /**
     * Checked against the last character only, in both ASCII and full-width forms.
     */
    public static final HashSet<String> questionMarks = Stream.of(new String[]{"?", "？"}).collect(Collectors.toCollection(HashSet::new));

    /**
     * Returns min below the range, else min(value, max). Clamp(-Infinity, 0, 4) is 0, which absorbs
     * Math.log(0), but a NaN input stays NaN.
     */
    public static double Clamp(double value, double min, double max) {
        if (value < min) {
            return min;
        }
        return Math.min(value, max);
    }

    /**
     * Each character lands in at most one count, tested as digit first, then punctuation, then
     * whitespace. Sentences are split only on the full-width full stop.
     */
    public static HashMap<String, Double> getBasicStats(String text) {
        int index = 0;
        int numberCount = 0;
        int punctuationCount = 0;
        int whitespaceCount = 0;
        while (index < text.length()) {
            char character = text.charAt(index);
            if (Character.isDigit(character)) {
                numberCount++;
            } else if (punctuation.contains(character + "")) {
                punctuationCount++;
            } else if (TextRules.isWhitespace(character + "")) {
                whitespaceCount++;
            }
            index++;
        }
        // split drops trailing empty strings, so "a。b。" gives 2 sentences and text without the
        // stop gives 1; text made only of stops gives an empty array and a count of 0.
        String[] sentences = text.split("。");
        double sentenceCount = sentences.length;
        // Example: 20 characters in 2 sentences give an average of 10 and a log of 2.30, inside
        // the 0 to 4 clamp; with 0 sentences the average is 0 and Clamp turns log 0 into 0.
        double avgSentenceLength = sentences.length > 0 ? ((double) text.length()) * 1.0d / sentenceCount : 0.0d;
        HashMap<String, Double> hashMap = new HashMap<>();
        hashMap.put("n_char_numbers", Double.valueOf((double) numberCount));
        hashMap.put("n_punctuation", Double.valueOf((double) punctuationCount));
        hashMap.put("n_whitespace", Double.valueOf((double) whitespaceCount));
        hashMap.put("n_sentences", Double.valueOf(sentenceCount));
        hashMap.put("log_avg_sentence_length", Double.valueOf(Clamp(Math.log(avgSentenceLength), 0.0d, 4.0d)));
        return hashMap;
    }

    /**
     * Both values are 0/1 flags, not counts: the loop stops at the first stop word found, and the
     * second flag only looks for the © sign.
     */
    public static HashMap<String, Integer> getStopWordFeatures(String text) {
        int stopWordFlag;
        int copyrightFlag = 0;
        // Matching is by substring, so a stop word inside a longer word also sets the flag.
        Iterator<String> it = WordsUtils.stopWords.iterator();
        while (true) {
            if (!it.hasNext()) {
                stopWordFlag = 0;
                break;
            } else if (text.contains(it.next())) {
                stopWordFlag = 1;
                break;
            }
        }
        if (text.contains("©")) {
            copyrightFlag = 1;
        }
        HashMap<String, Integer> hashMap = new HashMap<>();
        hashMap.put("n_stop_words", Integer.valueOf(stopWordFlag));
        hashMap.put("n_copyrights", Integer.valueOf(copyrightFlag));
        return hashMap;
    }

    /**
     * text must be non-empty, since charAt(0) and substring(length - 1) throw on an empty string;
     * extractFeatures returns before calling this in that case.
     */
    public static void addBoundaryFeatures(HashMap<String, Double> hashMap, String text, int copyrightFlag) {
        char firstChar = text.charAt(0);
        if (Character.isDigit(firstChar)) {
            hashMap.put("start_with_number_node", Double.valueOf(1.0d));
        } else {
            hashMap.put("start_with_number_node", Double.valueOf(0.0d));
        }
        // The flags are independent, so an uppercase first letter sets both the letter and the
        // capital flag.
        if (Character.isLetter(firstChar)) {
            hashMap.put("start_with_letter_node", Double.valueOf(1.0d));
        } else {
            hashMap.put("start_with_letter_node", Double.valueOf(0.0d));
        }
        if (Character.isUpperCase(firstChar)) {
            hashMap.put("start_with_capital_letter_node", Double.valueOf(1.0d));
        } else {
            hashMap.put("start_with_capital_letter_node", Double.valueOf(0.0d));
        }
        // The last character is taken as a one-character string so it can be looked up in the
        // string sets.
        String lastChar = text.substring(text.length() - 1);
        if (punctuation.contains(lastChar)) {
            hashMap.put("ends_with_punctuation_node", Double.valueOf(1.0d));
        } else {
            hashMap.put("ends_with_punctuation_node", Double.valueOf(0.0d));
        }
        if (questionMarks.contains(lastChar)) {
            hashMap.put("ends_with_question_node", Double.valueOf(1.0d));
        } else {
            hashMap.put("ends_with_question_node", Double.valueOf(0.0d));
        }
        if (copyrightFlag > 0) {
            hashMap.put("contains_copyright_node", Double.valueOf(1.0d));
        } else {
            hashMap.put("contains_copyright_node", Double.valueOf(0.0d));
        }
    }

    /**
     * Each flag is 1 when TextRules.matches accepts the text for that pattern, else 0.
     */
    public static void addPatternFeatures(HashMap<String, Double> hashMap, String text) {
        if (TextRules.matches(text, TextRules.EMAIL_PATTERN)) {
            hashMap.put("contains_email_node", Double.valueOf(1.0d));
        } else {
            hashMap.put("contains_email_node", Double.valueOf(0.0d));
        }
        if (TextRules.matches(text, TextRules.URL_PATTERN)) {
            hashMap.put("contains_url_node", Double.valueOf(1.0d));
        } else {
            hashMap.put("contains_url_node", Double.valueOf(0.0d));
        }
        if (TextRules.matches(text, TextRules.TIME_PATTERN)) {
            hashMap.put("contains_time_node", Double.valueOf(1.0d));
        } else {
            hashMap.put("contains_time_node", Double.valueOf(0.0d));
        }
    }

    /**
     * textLength must be positive, or the ratio below divides by zero. Only extractFeatures guards this, by
     * skipping empty text. 100 characters gives log 4.61; the cap of 5.5 is reached near 245.
     */
    public static void addLengthFeatures(HashMap<String, Double> hashMap, int textLength, double numberCount, double punctuationCount, double whitespaceCount, int stopWordFlag) {
        hashMap.put("log_n_characters_node", Double.valueOf(Clamp(Math.log((double) textLength), 0.0d, 5.5d)));
        // Example: 5 digits in 20 characters give 0.25.
        hashMap.put("ratio_numbers_character_node", Double.valueOf(numberCount / ((double) textLength)));
        // has_word_node is 0 only when every character was counted as a digit, punctuation or
        // whitespace; "12.3" has 4 characters, 3 digits plus 1 punctuation, so it gets 0.
        if (textLength == ((int) numberCount) + ((int) punctuationCount) + ((int) whitespaceCount)) {
            hashMap.put("has_word_node", Double.valueOf(0.0d));
        } else {
            hashMap.put("has_word_node", Double.valueOf(1.0d));
        }
        if (stopWordFlag > 0) {
            hashMap.put("has_stop_word_node", Double.valueOf(1.0d));
        } else {
            hashMap.put("has_stop_word_node", Double.valueOf(0.0d));
        }
        if (punctuationCount > 0.0d) {
            hashMap.put("contains_punctuation_node", Double.valueOf(1.0d));
            // One mark gives log 1 = 0, and the 2.5 cap is first reached at 13 marks.
            hashMap.put("log_n_punctuation_node", Double.valueOf(Clamp(Math.log(punctuationCount), 0.0d, 2.5d)));
            return;
        }
        hashMap.put("contains_punctuation_node", Double.valueOf(0.0d));
        hashMap.put("log_n_punctuation_node", Double.valueOf(0.0d));
    }

    /**
     * Depth 0 or 1 gives 0 for both log features; beyond that log(depth) reaches its cap of 3 at
     * depth 21 and log(depth squared) reaches 5 at depth 13.
     */
    public static void addPositionFeatures(HashMap<String, Double> hashMap, ContentNode contentNode) {
        int depth = contentNode.getDepth();
        if (depth <= 1) {
            hashMap.put("log_position_node", Double.valueOf(0.0d));
            hashMap.put("log_position_pow_node", Double.valueOf(0.0d));
        } else {
            hashMap.put("log_position_node", Double.valueOf(Clamp(Math.log((double) depth), 0.0d, 3.0d)));
            hashMap.put("log_position_pow_node", Double.valueOf(Clamp(Math.log((double) (depth * depth)), 0.0d, 5.0d)));
        }
        ContentNode parent = contentNode.getParent();
        if (parent != null) {
            hashMap.put("has_parent_node", Double.valueOf(1.0d));
        } else {
            hashMap.put("has_parent_node", Double.valueOf(0.0d));
        }
        // The null test on parent comes first, so getParent is never called on null; the flag is 1
        // only when the parent has a parent.
        if (parent == null || parent.getParent() == null) {
            hashMap.put("has_grandparent_node", Double.valueOf(0.0d));
        } else {
            hashMap.put("has_grandparent_node", Double.valueOf(1.0d));
        }
    }

    public static void addTagFeatures(HashMap<String, Double> hashMap, ContentNode contentNode) {
        // Tests for the exact entry "a" in the node's words.
        if (contentNode.getWords().contains("a")) {
            hashMap.put("has_href_node", Double.valueOf(1.0d));
        } else {
            hashMap.put("has_href_node", Double.valueOf(0.0d));
        }
        // Both operands are doubles, so a repeatCount of 0 gives Infinity or NaN rather than
        // throwing.
        hashMap.put("ratio_index_node", Double.valueOf(((double) contentNode.getPosition()) / ((double) contentNode.getRepeatCount())));
        // Example: depth 3 and position 20 give 0.3 + 0.2 = 0.5; the cap of 5 applies only to
        // large depths or positions.
        hashMap.put("depth_index_node", Double.valueOf(Clamp(((double) contentNode.getDepth()) * 0.1d + (((double) contentNode.getPosition()) * 0.01d), 0.0d, 5.0d)));
    }

    public static void addPunctuationFeatures(HashMap<String, Double> hashMap, double textLength, double punctuationCount, double sentenceCount, double logAvgSentenceLength) {
        double punctuationRatio;
        // Yields 0 when textLength is zero instead of dividing by it.
        if (textLength > 0.0d) {
            punctuationRatio = punctuationCount / textLength;
        } else {
            punctuationRatio = 0.0d;
        }
        hashMap.put("ratio_punctuation_node", Double.valueOf(punctuationRatio));
        // One sentence gives log 0, a count of 0 gives negative infinity, which Clamp turns into
        // 0, and the cap of 2.5 is first reached at 13 sentences.
        hashMap.put("log_n_sentences_node", Double.valueOf(Clamp(Math.log(sentenceCount), 0.0d, 2.5d)));
        // Passed through as is, since getBasicStats already clamped it to 0 to 4.
        hashMap.put("log_avg_sentence_length_node", Double.valueOf(logAvgSentenceLength));
        // Only a count of exactly 1 is treated as single, so a count of 0 also sets the flag to 1.
        if (sentenceCount == 1.0d) {
            hashMap.put("multiple_sentences_node", Double.valueOf(0.0d));
        } else {
            hashMap.put("multiple_sentences_node", Double.valueOf(1.0d));
        }
    }

    /**
     * Returns an empty map when the node is null or has no words; otherwise writes one 0/1 entry
     * per tag.
     */
    public static HashMap<String, Double> addTagSetFeatures(ContentNode contentNode, Set<String> tags, String scope) {
        HashMap<String, Double> hashMap = new HashMap<>();
        if (!(contentNode == null || contentNode.getWords() == null || contentNode.getWords().isEmpty())) {
            StringBuilder sb = new StringBuilder();
            // One key per tag in tags, as "<tag>_<scope>_tag". With "div" and "p" the key is
            // "div_p_tag".
            for (String tag : tags) {
                // One StringBuilder is reused across tags, so it must be emptied before each key
                // is built.
                sb.setLength(0);
                sb.append(tag);
                sb.append("_");
                sb.append(scope);
                sb.append("_tag");
                if (contentNode.getWords().contains(tag)) {
                    hashMap.put(sb.toString(), Double.valueOf(1.0d));
                } else {
                    hashMap.put(sb.toString(), Double.valueOf(0.0d));
                }
            }
        }
        return hashMap;
    }

    public static HashMap<String, Double> extractFeatures(ContentNode contentNode) {
        double numberCount;
        double punctuationCount;
        double whitespaceCount;
        double sentenceCount;
        int stopWordFlag;
        int copyrightFlag;
        HashMap<String, Double> hashMap = new HashMap<>();
        String text = contentNode.getText();
        // Returning here keeps charAt(0) and the division by length away from empty text;
        // TextUtils.isEmpty also accepts null, so null text gets an empty map too.
        if (TextUtils.isEmpty(text)) {
            return hashMap;
        }
        int length = text.length();
        HashMap<String, Double> basicStats = getBasicStats(text);
        // getBasicStats puts all five keys, so the null fallbacks to 0 are not taken with the map
        // it returns.
        if (basicStats.get("n_char_numbers") == null) {
            numberCount = 0.0d;
        } else {
            numberCount = basicStats.get("n_char_numbers").doubleValue();
        }
        if (basicStats.get("n_punctuation") == null) {
            punctuationCount = 0.0d;
        } else {
            punctuationCount = basicStats.get("n_punctuation").doubleValue();
        }
        if (basicStats.get("n_whitespace") == null) {
            whitespaceCount = 0.0d;
        } else {
            whitespaceCount = basicStats.get("n_whitespace").doubleValue();
        }
        if (basicStats.get("n_sentences") == null) {
            sentenceCount = 0.0d;
        } else {
            sentenceCount = basicStats.get("n_sentences").doubleValue();
        }
        double logAvgSentenceLength = basicStats.get("log_avg_sentence_length") == null ? 0.0d : basicStats.get("log_avg_sentence_length").doubleValue();
        HashMap<String, Integer> stopWordFeatures = getStopWordFeatures(text);
        if (stopWordFeatures.get("n_stop_words") == null) {
            stopWordFlag = 0;
        } else {
            stopWordFlag = stopWordFeatures.get("n_stop_words").intValue();
        }
        if (stopWordFeatures.get("n_copyrights") == null) {
            copyrightFlag = 0;
        } else {
            copyrightFlag = stopWordFeatures.get("n_copyrights").intValue();
        }
        // Each helper writes its own keys, 26 in all for non-empty text, so the order of these
        // calls does not change the result.
        addLengthFeatures(hashMap, length, numberCount, punctuationCount, whitespaceCount, stopWordFlag);
        // length is widened to double here and is positive, so the zero branch in
        // addPunctuationFeatures is not taken from this call.
        addPunctuationFeatures(hashMap, length, punctuationCount, sentenceCount, logAvgSentenceLength);
        addBoundaryFeatures(hashMap, text, copyrightFlag);
        addPatternFeatures(hashMap, text);
        addPositionFeatures(hashMap, contentNode);
        addTagFeatures(hashMap, contentNode);
        return hashMap;
    }
}

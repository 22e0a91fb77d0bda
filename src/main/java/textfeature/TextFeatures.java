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
    public static final HashSet<String> punctuation = Stream.of(new String[]{"、", "。", "《", "》", "：", "；", "？", "，", "！", ".", ":", ";", ".", "?", "!"}).collect(Collectors.toCollection(HashSet::new));
    public static final HashSet<String> questionMarks = Stream.of(new String[]{"?", "？"}).collect(Collectors.toCollection(HashSet::new));

    /**
     * Returns d2 below the range, else min(d, d3). Clamp(-Infinity, 0, 4) is 0, which absorbs
     * Math.log(0), but a NaN input stays NaN.
     */
    public static double Clamp(double d, double d2, double d3) {
        if (d < d2) {
            return d2;
        }
        return Math.min(d, d3);
    }

    public static HashMap<String, Double> getBasicStats(String str) {
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        // Each character adds to at most one count, checked in order digit, punctuation,
        // whitespace.
        while (i < str.length()) {
            char charAt = str.charAt(i);
            if (Character.isDigit(charAt)) {
                i2++;
            } else if (punctuation.contains(charAt + "")) {
                i3++;
            } else if (TextRules.isWhitespace(charAt + "")) {
                i4++;
            }
            i++;
        }
        // Trailing empty pieces are dropped, so "。" alone gives 0 sentences and an average of 0.
        // "" gives 1 sentence.
        String[] split = str.split("。");
        double length = split.length;
        // The average uses the full length, separators included. 20 characters split into 2 pieces
        // gives 10.0, log 2.30.
        double length2 = split.length > 0 ? ((double) str.length()) * 1.0d / length : 0.0d;
        HashMap<String, Double> hashMap = new HashMap<>();
        hashMap.put("n_char_numbers", Double.valueOf((double) i2));
        hashMap.put("n_punctuation", Double.valueOf((double) i3));
        hashMap.put("n_whitespace", Double.valueOf((double) i4));
        hashMap.put("n_sentences", Double.valueOf(length));
        hashMap.put("log_avg_sentence_length", Double.valueOf(Clamp(Math.log(length2), 0.0d, 4.0d)));
        return hashMap;
    }

    public static HashMap<String, Integer> getStopWordFeatures(String str) {
        int i;
        int i2 = 0;
        Iterator<String> it = WordsUtils.stopWords.iterator();
        // Stops at the first stop word found, so n_stop_words is a 0/1 flag, not a count.
        while (true) {
            if (!it.hasNext()) {
                i = 0;
                break;
            } else if (str.contains(it.next())) {
                i = 1;
                break;
            }
        }
        if (str.contains("©")) {
            i2 = 1;
        }
        HashMap<String, Integer> hashMap = new HashMap<>();
        hashMap.put("n_stop_words", Integer.valueOf(i));
        hashMap.put("n_copyrights", Integer.valueOf(i2));
        return hashMap;
    }

    public static void addBoundaryFeatures(HashMap<String, Double> hashMap, String str, int i) {
        char charAt = str.charAt(0);
        if (Character.isDigit(charAt)) {
            hashMap.put("start_with_number_node", Double.valueOf(1.0d));
        } else {
            hashMap.put("start_with_number_node", Double.valueOf(0.0d));
        }
        if (Character.isLetter(charAt)) {
            hashMap.put("start_with_letter_node", Double.valueOf(1.0d));
        } else {
            hashMap.put("start_with_letter_node", Double.valueOf(0.0d));
        }
        if (Character.isUpperCase(charAt)) {
            hashMap.put("start_with_capital_letter_node", Double.valueOf(1.0d));
        } else {
            hashMap.put("start_with_capital_letter_node", Double.valueOf(0.0d));
        }
        String substring = str.substring(str.length() - 1);
        if (punctuation.contains(substring)) {
            hashMap.put("ends_with_punctuation_node", Double.valueOf(1.0d));
        } else {
            hashMap.put("ends_with_punctuation_node", Double.valueOf(0.0d));
        }
        if (questionMarks.contains(substring)) {
            hashMap.put("ends_with_question_node", Double.valueOf(1.0d));
        } else {
            hashMap.put("ends_with_question_node", Double.valueOf(0.0d));
        }
        if (i > 0) {
            hashMap.put("contains_copyright_node", Double.valueOf(1.0d));
        } else {
            hashMap.put("contains_copyright_node", Double.valueOf(0.0d));
        }
    }

    public static void addPatternFeatures(HashMap<String, Double> hashMap, String str) {
        if (TextRules.matches(str, TextRules.EMAIL_PATTERN)) {
            hashMap.put("contains_email_node", Double.valueOf(1.0d));
        } else {
            hashMap.put("contains_email_node", Double.valueOf(0.0d));
        }
        if (TextRules.matches(str, TextRules.URL_PATTERN)) {
            hashMap.put("contains_url_node", Double.valueOf(1.0d));
        } else {
            hashMap.put("contains_url_node", Double.valueOf(0.0d));
        }
        if (TextRules.matches(str, TextRules.TIME_PATTERN)) {
            hashMap.put("contains_time_node", Double.valueOf(1.0d));
        } else {
            hashMap.put("contains_time_node", Double.valueOf(0.0d));
        }
    }

    /**
     * i must be positive, or the ratio below divides by zero. Only extractFeatures guards this, by
     * skipping empty text. 100 characters gives log 4.61; the cap of 5.5 is reached near 245.
     */
    public static void addLengthFeatures(HashMap<String, Double> hashMap, int i, double d, double d2, double d3, int i2) {
        hashMap.put("log_n_characters_node", Double.valueOf(Clamp(Math.log((double) i), 0.0d, 5.5d)));
        hashMap.put("ratio_numbers_character_node", Double.valueOf(d / ((double) i)));
        // 0 only when every character counted as a digit, punctuation or whitespace.
        if (i == ((int) d) + ((int) d2) + ((int) d3)) {
            hashMap.put("has_word_node", Double.valueOf(0.0d));
        } else {
            hashMap.put("has_word_node", Double.valueOf(1.0d));
        }
        if (i2 > 0) {
            hashMap.put("has_stop_word_node", Double.valueOf(1.0d));
        } else {
            hashMap.put("has_stop_word_node", Double.valueOf(0.0d));
        }
        if (d2 > 0.0d) {
            hashMap.put("contains_punctuation_node", Double.valueOf(1.0d));
            // One punctuation mark gives log(1) = 0, the same as none, so the flag above is what
            // separates the two.
            hashMap.put("log_n_punctuation_node", Double.valueOf(Clamp(Math.log(d2), 0.0d, 2.5d)));
            return;
        }
        hashMap.put("contains_punctuation_node", Double.valueOf(0.0d));
        hashMap.put("log_n_punctuation_node", Double.valueOf(0.0d));
    }

    public static void addPositionFeatures(HashMap<String, Double> hashMap, ContentNode contentNode) {
        int depth = contentNode.getDepth();
        // log(1) is 0 and log(0) is -Infinity, so depth 1 or less gets 0 directly. Depth 10 gives
        // 2.30 and 4.61.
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
        if (parent == null || parent.getParent() == null) {
            hashMap.put("has_grandparent_node", Double.valueOf(0.0d));
        } else {
            hashMap.put("has_grandparent_node", Double.valueOf(1.0d));
        }
    }

    public static void addTagFeatures(HashMap<String, Double> hashMap, ContentNode contentNode) {
        if (contentNode.getWords().contains("a")) {
            hashMap.put("has_href_node", Double.valueOf(1.0d));
        } else {
            hashMap.put("has_href_node", Double.valueOf(0.0d));
        }
        // getRepeatCount is the divisor; a zero count gives Infinity or NaN.
        hashMap.put("ratio_index_node", Double.valueOf(((double) contentNode.getPosition()) / ((double) contentNode.getRepeatCount())));
        // Depth 5 at position 20 gives 0.5 + 0.2 = 0.7.
        hashMap.put("depth_index_node", Double.valueOf(Clamp(((double) contentNode.getDepth()) * 0.1d + (((double) contentNode.getPosition()) * 0.01d), 0.0d, 5.0d)));
    }

    public static void addPunctuationFeatures(HashMap<String, Double> hashMap, double d, double d2, double d3, double d4) {
        double d5;
        // Yields 0 when d is zero instead of dividing by it.
        if (d > 0.0d) {
            d5 = d2 / d;
        } else {
            d5 = 0.0d;
        }
        hashMap.put("ratio_punctuation_node", Double.valueOf(d5));
        hashMap.put("log_n_sentences_node", Double.valueOf(Clamp(Math.log(d3), 0.0d, 2.5d)));
        hashMap.put("log_avg_sentence_length_node", Double.valueOf(d4));
        // A count of 0 sentences also sets this to 1.
        if (d3 == 1.0d) {
            hashMap.put("multiple_sentences_node", Double.valueOf(0.0d));
        } else {
            hashMap.put("multiple_sentences_node", Double.valueOf(1.0d));
        }
    }

    public static HashMap<String, Double> addTagSetFeatures(ContentNode contentNode, Set<String> set, String str) {
        HashMap<String, Double> hashMap = new HashMap<>();
        // A null node, null words or no words gives an empty map.
        if (!(contentNode == null || contentNode.getWords() == null || contentNode.getWords().isEmpty())) {
            StringBuilder sb = new StringBuilder();
            // One key per tag in set, as "<tag>_<str>_tag". With "div" and "p" the key is
            // "div_p_tag".
            for (String str2 : set) {
                sb.setLength(0);
                sb.append(str2);
                sb.append("_");
                sb.append(str);
                sb.append("_tag");
                if (contentNode.getWords().contains(str2)) {
                    hashMap.put(sb.toString(), Double.valueOf(1.0d));
                } else {
                    hashMap.put(sb.toString(), Double.valueOf(0.0d));
                }
            }
        }
        return hashMap;
    }

    public static HashMap<String, Double> extractFeatures(ContentNode contentNode) {
        double d;
        double d2;
        double d3;
        double d4;
        int i;
        int i2;
        HashMap<String, Double> hashMap = new HashMap<>();
        String text = contentNode.getText();
        // Returning early on null or empty text keeps charAt(0) and the division by length from
        // failing.
        if (TextUtils.isEmpty(text)) {
            return hashMap;
        }
        int length = text.length();
        HashMap<String, Double> basicStats = getBasicStats(text);
        // A missing stat counts as 0.
        if (basicStats.get("n_char_numbers") == null) {
            d = 0.0d;
        } else {
            d = basicStats.get("n_char_numbers").doubleValue();
        }
        if (basicStats.get("n_punctuation") == null) {
            d2 = 0.0d;
        } else {
            d2 = basicStats.get("n_punctuation").doubleValue();
        }
        if (basicStats.get("n_whitespace") == null) {
            d3 = 0.0d;
        } else {
            d3 = basicStats.get("n_whitespace").doubleValue();
        }
        if (basicStats.get("n_sentences") == null) {
            d4 = 0.0d;
        } else {
            d4 = basicStats.get("n_sentences").doubleValue();
        }
        double doubleValue = basicStats.get("log_avg_sentence_length") == null ? 0.0d : basicStats.get("log_avg_sentence_length").doubleValue();
        HashMap<String, Integer> stopWordFeatures = getStopWordFeatures(text);
        if (stopWordFeatures.get("n_stop_words") == null) {
            i = 0;
        } else {
            i = stopWordFeatures.get("n_stop_words").intValue();
        }
        if (stopWordFeatures.get("n_copyrights") == null) {
            i2 = 0;
        } else {
            i2 = stopWordFeatures.get("n_copyrights").intValue();
        }
        // Each add method writes its own keys, so the order of these calls does not change the
        // result.
        addLengthFeatures(hashMap, length, d, d2, d3, i);
        addPunctuationFeatures(hashMap, length, d2, d4, doubleValue);
        addBoundaryFeatures(hashMap, text, i2);
        addPatternFeatures(hashMap, text);
        addPositionFeatures(hashMap, contentNode);
        addTagFeatures(hashMap, contentNode);
        return hashMap;
    }
}

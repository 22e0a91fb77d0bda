package app.storage;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Text rules of the page reader: how a piece of text is cleaned and joined, which text is noise,
 * and the patterns that mark e-mail addresses, links and times.
 */
public final class TextRules {
    public static final Pattern EMAIL_PATTERN = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    public static final Pattern URL_PATTERN = Pattern.compile("(https?://|www\\.)\\S+", Pattern.CASE_INSENSITIVE);
    public static final Pattern TIME_PATTERN =
            Pattern.compile("\\d{2,4}[-/.年]\\d{1,2}([-/.月]\\d{1,2}日?)?|\\d{1,2}[:：]\\d{2}");
    private static final Pattern SPACES = Pattern.compile("[\\s\\u00a0\\u3000]+");

    private TextRules() {
    }

    /** True when the text is found anywhere in the string. */
    public static boolean matches(String text, Pattern pattern) {
        return text != null && pattern.matcher(text).find();
    }

    /** True for text made only of spaces (no-break and ideographic spaces included). */
    public static boolean isWhitespace(String text) {
        return text != null && SPACES.matcher(text).replaceAll("").isEmpty();
    }

    /** Runs of spaces become one space, and the ends are trimmed. */
    public static String cleanText(String text) {
        return SPACES.matcher(text).replaceAll(" ").trim();
    }

    /** The parts of one node's text, joined as they stand. */
    public static String joinText(List<String> parts) {
        return String.join("", parts).trim();
    }

    /** Text with no letter and no digit (separators, bullets, arrows) is noise. */
    public static boolean isNoiseText(String text) {
        return text.codePoints().noneMatch(Character::isLetterOrDigit);
    }
}

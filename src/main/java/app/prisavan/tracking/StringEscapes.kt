package app.prisavan.tracking

import java.io.StringWriter

/**
 * Removes every quote-newline pair anywhere in the text, then at most one trailing quote. For
 * example, a"(newline)b" becomes ab.
 */
fun String.stripTrailingQuote() = run {
    if (this.contains("\"\n")) {
        replace("\"\n", "")
    } else {
        this
    }
}.run {
    if (this.endsWith("\"")) {
        substring(0, this.length - 1)
    } else {
        this
    }
}

/**
 * Reverses Java escapes: backslash-n becomes a newline, and backslash-u0041 becomes A. An unknown
 * escape drops the backslash, so backslash-q gives q.
 */
fun String.unescapeJava(): String {
    val out = StringWriter()
    val sz = length
    // Character.SIZE / 4 = 16 / 4 = 4 hex digits per unicode escape.
    val unicode = StringBuilder(Character.SIZE / 4)
    var hadSlash = false
    var inUnicode = false
    for (i in 0 until sz) {
        val ch = this[i]
        if (inUnicode) {
            unicode.append(ch)
            if (unicode.length == Character.SIZE / 4) {
                try {
                    // Non-hex digits throw a RuntimeException that wraps the
                    // NumberFormatException.
                    out.write(unicode.toString().toInt(16))
                    unicode.setLength(0)
                    inUnicode = false
                    hadSlash = false
                } catch (e: NumberFormatException) {
                    throw RuntimeException("Unable to parse unicode value: $unicode", e)
                }
            }
            continue
        }

        if (hadSlash) {
            hadSlash = false
            when (ch) {
                '\\' -> out.write('\\'.code)
                '\'' -> out.write('\''.code)
                '\"' -> out.write('"'.code)
                'r' -> out.write('\r'.code)
                'f' -> out.write('\u000C'.code)
                't' -> out.write('\t'.code)
                'n' -> out.write('\n'.code)
                'b' -> out.write('\u0008'.code)
                'u' -> inUnicode = true
                else -> out.write(ch.code)
            }
            continue
        } else if (ch == '\\') {
            hadSlash = true
            continue
        }
        out.write(ch.code)
    }
    // A lone trailing backslash is kept literally. An unfinished unicode escape at the end writes
    // nothing.
    if (hadSlash) {
        out.write('\\'.code)
    }
    return out.toString()
}

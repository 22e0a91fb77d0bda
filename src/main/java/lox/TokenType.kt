package lox

/**
 * The kind of a Token. IDENTIFIER: a name that is not a keyword (see Variable).
 */
enum class TokenType {
    IDENTIFIER
}

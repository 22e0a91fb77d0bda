package lox

/**
 * A node of a parsed match expression (a Binary or a Variable); a Visitor walks it.
 */
abstract class MatchContent {
    abstract fun <R> accept(visitor: Visitor<out R>): R
}

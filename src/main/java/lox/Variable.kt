package lox

/**
 * A variable is an identifier that's not reserved for a keyword.
 * 变量是不保留关键字的标识符。
 */
class Variable(val name: Token): MatchContent() {
    /**
     * Double dispatch to visitVariable; the result type comes from the visitor.
     */
    override fun <R> accept(visitor: Visitor<out R>): R = visitor.visitVariable(this)

}

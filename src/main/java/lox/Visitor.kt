package lox

/**
 * One handler per kind of MatchContent; R is what the walk gives back.
 */
interface Visitor<R> {
    fun visitBinary(binary: Binary): R

    fun visitVariable(variable: Variable): R
}

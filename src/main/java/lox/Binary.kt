/*
 * Node holding an operator token and right-hand MatchContent, dispatched to visitBinary.
 */
package lox

/**
* Binary 二元
*/
class Binary(val operator: Token, val right: MatchContent): MatchContent(){
  override fun <R> accept(visitor: Visitor<out R>):R = visitor.visitBinary(this)
}

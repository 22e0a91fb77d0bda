/*
 * Token holding type, lexeme and literal, set once at construction; toString joins them with
 * spaces.
 */
package lox

class Token(type: TokenType, lexeme: String, literal: Any?){
  val type: TokenType
  val lexeme: String
  val literal:Any?
  override fun toString(): String {
    return "$type $lexeme $literal"
  }

  init{
  this.type = type
  this.lexeme = lexeme
  this.literal = literal
  }
}

package rennozo

import q7.a_2

/**
 * The suppression silences the unused warning; the type argument is Any.
 */
@Suppress("unused")
class ObjectHolder: a_2<Any>()

package rennozo

import q7.a_2

/**
 * Fixes the type argument to List<Any>; this class adds no members.
 */
class ObjectListHolder: a_2<List<Any>>()

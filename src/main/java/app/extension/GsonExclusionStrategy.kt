package app.extension

import j7.a_2
import j7.b_2

/**
 * Excludes fields whose JsonExclude lookup is non-null; b never excludes a class.
 */
class GsonExclusionStrategy : a_2 {
    override fun a(fieldAttributes: b_2): Boolean {
        return fieldAttributes.a(JsonExclude::class.java) != null
    }

    override fun b(clazz: Class<*>): Boolean {
        return false
    }
}

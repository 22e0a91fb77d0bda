package app.extension

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes

/**
 * Excludes fields whose JsonExclude lookup is non-null; shouldSkipClass never excludes a class.
 */
class GsonExclusionStrategy : ExclusionStrategy {
    override fun shouldSkipField(fieldAttributes: FieldAttributes): Boolean {
        return fieldAttributes.getAnnotation(JsonExclude::class.java) != null
    }

    override fun shouldSkipClass(clazz: Class<*>): Boolean {
        return false
    }
}

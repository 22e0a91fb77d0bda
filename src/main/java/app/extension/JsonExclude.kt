/*
 * Marker for fields that GsonExclusionStrategy leaves out of toJson output.
 */
package app.extension

@Target(AnnotationTarget.FIELD)
annotation class JsonExclude

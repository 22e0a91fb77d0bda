/*
 * Subclassing keeps the type Any available to Gson as a TypeToken.
 */
package rennozo

import com.google.gson.reflect.TypeToken

@Suppress("unused")
class ObjectHolder: TypeToken<Any>()

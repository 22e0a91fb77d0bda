/*
 * Subclassing keeps List<Any> available to Gson as a TypeToken despite erasure.
 */
package rennozo

import com.google.gson.reflect.TypeToken

class ObjectListHolder: TypeToken<List<Any>>()

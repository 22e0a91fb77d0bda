package base

import com.google.gson.reflect.TypeToken

/**
 * Gson's TypeToken under the name that app.base.BaseRecord extends (like the TypeToken holders in
 * rennozo). A typealias, since TypeToken takes its type only from a direct subclass.
 */
typealias TypedBase<T> = TypeToken<T>

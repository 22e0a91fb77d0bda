package data.holder

import com.google.gson.reflect.TypeToken

/**
 * Gson's TypeToken under the name that data.list.ObjectList extends (like the TypeToken holders in
 * rennozo). A typealias, since TypeToken takes its type only from a direct subclass.
 */
typealias DataHolder<T> = TypeToken<T>

/*
 * Reads a Serializable intent extra as T, giving null when reading it throws.
 */
package app.extension

import android.content.Intent
import java.io.Serializable

@Suppress("UNCHECKED_CAST")
fun <T : Serializable> Intent.getSerializable(key: String): T? {
    return try {
        // T is erased, so this cast is unchecked; a wrong type fails later, where the caller uses
        // the value.
        getSerializableExtra(key) as T?
    } catch (e: Exception) {
        null
    }
}

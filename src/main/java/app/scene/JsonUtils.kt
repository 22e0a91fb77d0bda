package app.scene

import com.google.gson.JsonObject

/**
 * Delegates to getStringOrEmpty, so a missing or null key gives "" rather than throwing.
 */
fun JsonObject.getString(key: String): String {
    return this.getStringOrEmpty(key)
}

// Value of the key as a string, or "" when the key is missing or its value is null.
fun JsonObject.getStringOrEmpty(key: String): String {
    return if (this.has(key) && !this.get(key).isJsonNull) {
        this.get(key).asString
    } else {
        ""
    }
}

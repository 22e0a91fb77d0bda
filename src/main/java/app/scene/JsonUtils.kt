package app.scene

import j7.o_2

/**
 * Delegates to getStringOrEmpty, so a missing or null key gives "" rather than throwing.
 */
fun o_2.getString(key: String): String {
    return this.getStringOrEmpty(key)
}

// Value of the key as a string, or "" when the key is missing or its value is null.
fun o_2.getStringOrEmpty(key: String): String {
    return if (this.p(key) && !this.o(key).j()) {
        this.o(key).h()
    } else {
        ""
    }
}

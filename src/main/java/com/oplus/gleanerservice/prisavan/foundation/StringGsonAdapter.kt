/*
 * Gson adapter for String values that reads JSON null as Kotlin null but writes a null value as an
 * empty string, so serialized output never holds null for these fields.
 */
package com.oplus.gleanerservice.prisavan.foundation

import androidx.annotation.Keep
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.IOException

@Keep
class StringGsonAdapter : TypeAdapter<String>() {
    @Throws(IOException::class)
    override fun read(reader: JsonReader): String? =
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            null
        } else {
            // Gson's nextString also accepts a number token and returns its text.
            reader.nextString()
        }

    @Throws(IOException::class)
    override fun write(out: JsonWriter, value: String?) {
        out.value(value ?: "")
    }
}

package config

import okhttp3.RequestBody
import okio.Buffer

/** The body's content as UTF-8 text. */
fun RequestBody.bodyToString(): String = Buffer().use { buffer ->
    writeTo(buffer)
    buffer.readUtf8()
}

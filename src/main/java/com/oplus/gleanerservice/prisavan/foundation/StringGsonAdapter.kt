package com.oplus.gleanerservice.prisavan.foundation

import androidx.annotation.Keep
import j7.a0_2
import java.io.IOException
import r7.a_2
import r7.b_2
import r7.c_2

@Keep
class StringGsonAdapter : a0_2<String>() {
    @Throws(IOException::class)
    override fun read(reader: a_2): String? =
        if (reader.G0() == b_2.NULL) {
            reader.s0()
            null
        } else {
            reader.x0()
        }

    @Throws(IOException::class)
    override fun write(out: c_2, value: String?) {
        out.N0(value ?: "")
    }
}

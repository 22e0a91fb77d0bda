package com.coloros.commons.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppContextHolderTest {

    @Test
    fun theStoreOpenedAtStartKeepsEachTypePerFile() {
        AppContextHolder.setValue("n", 3, commit = true)
        AppContextHolder.setValue("t", 5L, commit = true)
        AppContextHolder.setValue("s", "v", commit = true, fileName = "flash_notes")
        assertEquals(3, AppContextHolder.getValue<Int>("n", 0))
        assertEquals(5L, AppContextHolder.getValue<Long>("t", 0L))
        assertEquals("v", AppContextHolder.getValue("s", "", "flash_notes"))
        // Another file does not see the key; a key read as another type gives the default.
        assertEquals("", AppContextHolder.getValue("s", ""))
        assertEquals(-1L, AppContextHolder.getValue<Long>("n", -1L))
        // An unsupported type is neither stored nor read.
        AppContextHolder.setValue("d", 1.5, commit = true)
        assertEquals(2.5, AppContextHolder.getValue<Double>("d", 2.5), 0.0)
    }
}

/*
 * Thin typed wrappers that read and write keys in the "flash_notes" store through
 * AppContextHolder's getValue and setValue.
 */
package app.prisavan.tracking

import com.coloros.commons.utils.AppContextHolder

object FlashNoteSettings {
    @JvmStatic
    fun <T> getNoteValue(key: String, defaultValue: T): T {
        return AppContextHolder.getValue(key, defaultValue, "flash_notes")
    }

    @JvmStatic
    fun <T> putNoteValue(key: String, value: T) {
        AppContextHolder.setValue(key, value, false, "flash_notes")
    }
}

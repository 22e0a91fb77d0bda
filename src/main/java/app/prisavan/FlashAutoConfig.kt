/*
 * Reads and writes feature flags in two stores. Global flags are integer system settings, accessed
 * through SettingsUtils with the application's ContentResolver. Per-package flags go through
 * FlashNoteSettings, under a key made of a prefix followed by the package name. Each getter and
 * its setter use the same key string, so a getter reads back exactly what its setter wrote. The
 * boolean getters compare the stored value with 1, so any other integer reads as off. The default
 * for a key that was never written differs by key: 0 for the switch keys, 1 for the uitip keys and
 * -1 for the raw enable values.
 */
package app.prisavan

import app.prisavan.tracking.FlashNoteSettings
import com.coloros.commons.BaseApplication
import com.coloros.commons.SettingsUtils

object FlashAutoConfig {
    @JvmStatic
    fun isMemorySwitchEnabled(): Boolean {
        // Default 0, so the switch reads as off until a 1 is written.
        return SettingsUtils.getSystemInt(BaseApplication.getAppContext().contentResolver, "auto_flash_memory_switch_enable", 0) == 1
    }
    @JvmStatic
    fun setMemorySwitchEnabled(enabled: Int) {
        SettingsUtils.putSystemInt(BaseApplication.getAppContext().contentResolver, "auto_flash_memory_switch_enable", enabled)
    }

    @JvmStatic
    fun isMemoryUitipEnabled(): Boolean {
        // Default 1, so this tip reads as enabled until some other value is written.
        return SettingsUtils.getSystemInt(BaseApplication.getAppContext().contentResolver, "auto_flash_memory_uitip_enable", 1) == 1
    }
    @JvmStatic
    fun setMemoryUitipEnabled(enabled: Int) {
        SettingsUtils.putSystemInt(BaseApplication.getAppContext().contentResolver, "auto_flash_memory_uitip_enable", enabled)
    }

    @JvmStatic
    fun isMemoryUitipBillsEnabled(): Boolean {
        // Same default as the uitip key above: on until something other than 1 is stored.
        return SettingsUtils.getSystemInt(BaseApplication.getAppContext().contentResolver, "auto_flash_memory_uitip_bills_enable", 1) == 1
    }
    @JvmStatic
    fun setMemoryUitipBillsEnabled(enabled: Int) {
        SettingsUtils.putSystemInt(BaseApplication.getAppContext().contentResolver, "auto_flash_memory_uitip_bills_enable", enabled)
    }


    @JvmStatic
    fun isMemoryBillsSwitchEnabled(): Boolean {
        // Default 0, like the memory switch: off until a 1 is written.
        return SettingsUtils.getSystemInt(BaseApplication.getAppContext().contentResolver, "auto_flash_memory_bills_switch_enable", 0) == 1
    }
    @JvmStatic
    fun setMemoryBillsSwitchEnabled(enabled: Int) {
        SettingsUtils.putSystemInt(BaseApplication.getAppContext().contentResolver, "auto_flash_memory_bills_switch_enable", enabled)
    }

    @JvmStatic
    fun getFlashAutoCollEnable(): Int {
        // Returns the raw integer instead of a boolean. -1 when the key was never written, which
        // keeps "unset" apart from a stored 0 or 1.
        return SettingsUtils.getSystemInt(BaseApplication.getAppContext().contentResolver, "flash_auto_coll_enable", -1)
    }
    @JvmStatic
    fun setFlashAutoCollEnable(enabled: Int) {
        SettingsUtils.putSystemInt(BaseApplication.getAppContext().contentResolver, "flash_auto_coll_enable", enabled)
    }

    @JvmStatic
    fun getAutoCollectPref(packageName: String): Int {
        // The key is the prefix joined directly to the package name with no separator. A package
        // that was never set answers -1.
        return FlashNoteSettings.getNoteValue("flash_auto_collect$packageName", -1).toInt()
    }

    @JvmStatic
    fun setAutoCollectPref(packageName: String, pref: Int) {
        FlashNoteSettings.putNoteValue("flash_auto_collect$packageName", pref)
    }

    @JvmStatic
    fun isAutoCollectEnabled(packageName: String): Boolean {
        // The default here is 1, so a package that was never set counts as enabled, even though
        // getAutoCollectPref reports -1 for the same package.
        return FlashNoteSettings.getNoteValue("flash_auto_collect$packageName", 1) as Int == 1
    }


    @JvmStatic
    fun getFlashEltaRioEnable(): Int {
        // Raw value with -1 for never written, matching getFlashAutoCollEnable.
        return SettingsUtils.getSystemInt(BaseApplication.getAppContext().contentResolver, "flash_auto_bill_enable", -1)
    }

    @JvmStatic
    fun setFlashEltaRioEnable(enabled: Int) {
        SettingsUtils.putSystemInt(BaseApplication.getAppContext().contentResolver, "flash_auto_bill_enable", enabled)
    }

    @JvmStatic
    fun getEltaRioPref(packageName: String): Int {
        // Same key shape as the auto-collect preference, using its own prefix; -1 when the package
        // was never set.
        return FlashNoteSettings.getNoteValue("flash_auto_bill$packageName", -1).toInt()
    }

    @JvmStatic
    fun setEltaRioPref(packageName: String, pref: Int) {
        FlashNoteSettings.putNoteValue("flash_auto_bill$packageName", pref)
    }

    @JvmStatic
    fun isEltaRioEnabled(packageName: String): Boolean {
        // Default 1, so an unset package counts as enabled here while getEltaRioPref reports -1
        // for it.
        return (FlashNoteSettings.getNoteValue("flash_auto_bill$packageName", 1) as Int) == 1
    }



}

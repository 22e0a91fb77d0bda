/*
 * Decides whether AI memory features are usable by reading settings values and an installed
 * package's metadata, and reads or writes a flash memory toggle. isAiMemoryAvailable combines the
 * checks: the local privacy value alone decides the result unless PatternUtils reports the feature
 * on and the com.oplus.aimemory package declares supportSuperBreeno, in which case the SuperBreeno
 * value and aiMemorySwitch must also be on. Each reader compares a stored integer with 1 or 0,
 * passing its own default to the settings helper.
 */
package ai.memory

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.BaseBundle
import com.coloros.commons.LogUtil
import com.coloros.commons.PatternUtils
import com.coloros.commons.SettingsUtils
import settings.SettingsHelper

object AiMemoryChecker {

    @JvmStatic
    fun isAiMemoryAvailable(context: Context): Boolean {
        val localAiMemorySwitchOn: Boolean =isPrivacyEnabled(context)
        if (PatternUtils.isFeatureEnabled()) {
            if(isSuperBreenoSupported(context)){
                val superBreenoSwitchOn: Boolean = isSuperBreenoEnabled(context)
                val aiMemorySwitchOn: Boolean = isAiMemorySwitchOn(context)
                // Example: privacy 1, SuperBreeno 1 and aiMemorySwitch 0 give false here, while
                // without SuperBreeno support the same values give true, since only the privacy
                // value is then returned.
                return localAiMemorySwitchOn && superBreenoSwitchOn && aiMemorySwitchOn
            }
        }
        return localAiMemorySwitchOn
    }

    @JvmStatic
    fun isAiMemorySwitchOn(context: Context): Boolean {
        // The default passed here is 1, unlike the 0 used by the other readers, so this switch
        // counts as on when the helper falls back to its default.
        return SettingsUtils.getGlobalInt(
            context.contentResolver, "aiMemorySwitch",
            1
        ) == 1
    }

    @JvmStatic
    fun isIntroductionDisabled(context: Context): Boolean {
        // The test is inverted: true means the stored value is 0, which is also the default
        // passed.
        return SettingsUtils.getSystemInt(
            context.contentResolver, "ai_memory_introduction_enable",
            0
        ) == 0
    }

    @JvmStatic
    fun isPrivacyEnabled(context: Context): Boolean {
        return SettingsUtils.getSystemInt(
            context.contentResolver, "ai_memory_privacy_enable",
            0
        ) == 1
    }

    @JvmStatic
    fun isSuperBreenoEnabled(context: Context): Boolean {
        return SettingsHelper.SystemPropertiesEx.getInt(
            context.contentResolver,
            "SuperBreenoSwitch", 0
        ) == 1
    }

    @JvmStatic
    fun isSuperBreenoSupported(context: Context): Boolean {
        var supported = false
        try {
            // getApplicationInfo throws NameNotFoundException when the package is not installed,
            // which the catch turns into false.
            val applicationInfo: ApplicationInfo = context.packageManager.getApplicationInfo(
                "com.oplus.aimemory",
                PackageManager.GET_META_DATA
            )
            val metaData: BaseBundle? = applicationInfo.metaData
            // metaData is null when the package declares none, so supportValue becomes null and
            // fails the comparison with 1.
            val supportValue: Int? = metaData?.getInt("supportSuperBreeno", 0)
            if (supportValue == 1) {
                supported = true
            }
            return supported
        } catch (e: Throwable) {
            // Wraps the caught throwable in a Result only to read it back, then logs it under the
            // Settings tag.
            Result.failure<Boolean>(e).exceptionOrNull()?.let {
                LogUtil.logErrorDetail("Settings", "isSupportSuperBreeno, error: $it")
            }
            return false
        }
    }

    @JvmStatic
    fun isFlashMemoryEnabled(context: Context): Boolean {
        return SettingsUtils.getSystemInt(
            context.contentResolver, "flash_memory_switch_enable"
            , 0
        ) == 1
    }

    @JvmStatic
    fun setFlashMemoryEnabled(context: Context, enable: Boolean) {
        // Writes 1 or 0, matching the == 1 test in isFlashMemoryEnabled.
        SettingsUtils.putSystemInt(
            context.contentResolver, "flash_memory_switch_enable"
            , if (enable) 1 else 0
        )
    }
}

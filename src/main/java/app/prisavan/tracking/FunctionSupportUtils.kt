/*
 * Decides whether the memory feature may run, based on device and system state.
 * isNoteSupportedInWindow and isNoteSupportedForDevice return true to block. They block when the
 * screen is horizontal without the landscape feature flag, or when split screen is active on a
 * device not treated as large. canTrigger returns true to allow, and reads system, global and
 * secure settings plus the power manager. isTabletOrBigFold and isLargeDeviceSplitScreen share one
 * large-device test, and the latter also requires split screen. The blocking paths in
 * isNoteSupportedForDevice and canTrigger report their reason through KeyLogTrack.logMemoryFail.
 */
package app.prisavan.tracking

import android.content.Context
import android.os.PowerManager
import com.coloros.commons.LogUtil
import com.coloros.commons.ScreenUtil
import com.coloros.commons.SettingsUtils
import com.coloros.commons.utils.WindowUtils
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType

/**
 * 记忆功能支持检测统一工具类
 * 统一管理所有平板横屏和分屏检测，以及各种系统模式检测
 */
object FunctionSupportUtils {

    /**
     * 检测当前设备或窗口状态是否不支持记忆功能（通用接口，适用于所有设备类型）
     *
     * @param context 上下文
     * @param isNoAbleWindow 大屏设备处于分屏时的返回值
     * @return true=不支持记忆，false=支持记忆
     */
    @JvmStatic
    fun isNoteSupportedInWindow(context: Context, isNoAbleWindow: Boolean): Boolean {
        // 检查横屏状态
        if (WindowUtils.isHorizontal(context) && !isLandscapeSupported(context)) {
            // The landscape test runs first, so a horizontal screen without the flag blocks even
            // where split screen would have been allowed.
            return true
        }

        // 检查分屏状态
        if (WindowUtils.isSplitScreenActive()) {
            // Large here means a tablet or ScreenUtil.isUnfoldScreen(context) being true; any
            // other device in split screen is blocked whatever isNoAbleWindow holds.
            if (!ScreenUtil.isTabletDevice(context) && !ScreenUtil.isUnfoldScreen(context)) {
                return true
            }
            // Only a large device in split screen reaches this line, so the caller picks the
            // outcome: passing true blocks and passing false allows.
            return isNoAbleWindow
        }

        return false
    }

    /**
     * 检测大屏设备是否处于分屏状态
     * 适用于平板和大折屏，检测是否处于分屏状态
     *
     * @param context 上下文
     * @return true=大屏设备处于分屏状态，false=否
     */
    @JvmStatic
    fun isLargeDeviceSplitScreen(context: Context): Boolean {
        // An unfolded device counts only when both fold checks are true; the second check is
        // called with false, unlike the one-argument isUnfoldScreen in isNoteSupportedInWindow.
        val isBigFoldOpened =
            ScreenUtil.isFoldDeviceUnfolded(context) && ScreenUtil.isUnfoldScreen(context, false)
        if (ScreenUtil.isTabletDevice(context) || isBigFoldOpened) {
            LogUtil.logErrorDetail("FunctionSupportUtils", "is tablet or BigFoldOpened device")
            if (WindowUtils.isSplitScreenActive()) {
                LogUtil.logErrorDetail(
                    "FunctionSupportUtils",
                    "is large device and is in split screen mode"
                )
                return true
            }
        }
        return false
    }

    /**
     * 检测平板设备或大折屏展开状态
     */
    @JvmStatic
    fun isTabletOrBigFold(context: Context): Boolean {
        val isBigFoldOpened = ScreenUtil.isFoldDeviceUnfolded(context)
                && ScreenUtil.isUnfoldScreen(context, false)
        if (ScreenUtil.isTabletDevice(context) || isBigFoldOpened) {
            LogUtil.logErrorDetail("FunctionSupportUtils", "is tablet or BigFoldOpened device")
            return true
        }
        return false
    }

    /**
     * 检测当前设备或窗口状态是否不支持记忆功能
     *
     * @param context 上下文
     * @return true=不支持记忆，false=支持记忆
     */
    @JvmStatic
    fun isNoteSupportedForDevice(context: Context): Boolean {
        // 检查横屏状态
        if (WindowUtils.isHorizontal(context) && !isLandscapeSupported(context)) {
            // The failure is logged under KeyLogTrack.currentTrigger, which holds the trigger from
            // the last logMemoryStart.
            KeyLogTrack.logMemoryFail("Not support in HorizontalScreenStatus")
            return true
        }

        // 检查分屏状态
        if (WindowUtils.isSplitScreenActive()) {
            // 检查是否为平板设备
            val isTabletOrBigFold = isTabletOrBigFold(context)
            // Unlike isNoteSupportedInWindow, a large device in split screen is always allowed
            // here, and large means a tablet or both fold checks true.
            if (isTabletOrBigFold) {
                return false // 大屏设备支持分屏
            } else {
                KeyLogTrack.logMemoryFail("Not support in bar phone SplitScreenMode")
                return true // bar手机不支持分屏
            }
        }

        return false
    }

    /**
     * 检查应用是否支持横屏
     *
     * @param context 上下文
     * @return true=支持横屏，false=不支持横屏
     */
    @JvmStatic
    fun isLandscapeSupported(context: Context): Boolean {
        // The feature is queried with default 0, and only an exact value of 1 yields true; null, 0
        // or any other value such as 2 gives false.
        val result: Int? =
            FeatureSupportChecker.getIntegerFeature(
                context,
                "com.oplus.aimemory",
                "supportLandscape", 0
            )
        LogUtil.logErrorDetail("FunctionSupportUtils", "ai memory landSpace status：$result")
        return result != null && result == 1
    }

    /**
     * 检测记忆功能可触发状态
     *
     * @param context 上下文
     * @param triggerType 触发类型，当为AUTO_PAYMENT_NOTIFICATION且在超级省电时不阻断
     * @return true=可触发记忆，false=不可触发记忆
     */
    @JvmStatic
    fun canTrigger(
        context: Context,
        triggerType: TriggerType = TriggerType.UNKNOWN
    ): Boolean {
        // The checks run in a fixed order, and the first active mode returns false with its own
        // log reason; settings that are not set read as 0 and never block.
        val superPowerSaveMode =
            SettingsUtils.getSystemInt(context.contentResolver, "super_powersave_mode_state", 0)

        // AUTO_PAYMENT_NOTIFICATION skips the super power save, op_breath_mode_status, game mode
        // and screen-off checks. Example: with super_powersave_mode_state 1, a SCREENSHOT trigger
        // returns false here, while the payment trigger moves on to the next check.
        if (superPowerSaveMode == 1 && triggerType != TriggerType.AUTO_PAYMENT_NOTIFICATION) {
            KeyLogTrack.logMemoryFail("Not support in Super PowerSave Mode")
            return false
        }

        val childrenMode =
            SettingsUtils.getGlobalInt(context.contentResolver, "children_mode_on", 0)
        // Children mode and minors mode block every trigger type, AUTO_PAYMENT_NOTIFICATION
        // included.
        if (childrenMode == 1) {
            KeyLogTrack.logMemoryFail("Not support in Children Mode")
            return false
        }
        val minorsMode =
            SettingsUtils.getSecureInt(context.contentResolver, "minors_mode_enabled", 0)
        if (minorsMode == 1) {
            KeyLogTrack.logMemoryFail("Not support in Minors Mode")
            return false
        }

        val disturbMode =
            SettingsUtils.getSecureInt(context.contentResolver, "op_breath_mode_status", 0)
        if (disturbMode == 1 && triggerType != TriggerType.AUTO_PAYMENT_NOTIFICATION) {
            KeyLogTrack.logMemoryFail("Not support in Zen Mode")
            return false
        }

        val gameMode =
            SettingsUtils.getGlobalInt(context.contentResolver, "debug_gamemode_value", 0)
        if (gameMode == 1 && triggerType != TriggerType.AUTO_PAYMENT_NOTIFICATION) {
            KeyLogTrack.logMemoryFail("Not support in Game Mode")
            return false
        }

        // If the service lookup gives null, isScreenOn is null and null == false fails, so this
        // check does not block.
        val screenMode = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
        val isScreenOn = screenMode?.isInteractive
        if (isScreenOn == false && triggerType != TriggerType.AUTO_PAYMENT_NOTIFICATION) {
            KeyLogTrack.logMemoryFail("Not support in Interactive Mode")
            return false
        }

        return true
    }
}

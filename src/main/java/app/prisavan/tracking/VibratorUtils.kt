/*
 * Plays haptic effects on a linear motor. vibrateEffect and vibrateWithStrength build a
 * non-looping WaveformEffect and pass it to vibrateWaveform, which first checks the feature flag
 * and the system service. Each returns true once vibrate has been called, and false when support
 * is missing.
 */
package app.prisavan.tracking

import android.annotation.SuppressLint
import android.content.Context
import com.coloros.commons.LogUtil
import com.oplus.content.OplusFeatureConfigManager
import com.oplus.os.LinearmotorVibrator
import com.oplus.os.WaveformEffect

/**
 * 描述: 震动马达工具类
 */
object VibratorUtils {
    private const val FEATURE_LM_VIBRATOR_SUPPORT = "oplus.software.vibrator_lmvibrator"

    /*
        马达是否支持
    * */
    @JvmStatic
    fun isLinearMotorSupported(): Boolean {
        return OplusFeatureConfigManager.getInstance()
            .hasFeature(FEATURE_LM_VIBRATOR_SUPPORT)
    }
    /****
     * 提供震动语义接口
     */
    @JvmStatic
    @SuppressLint("WrongConstant")
    fun vibrateEffect(context: Context, vibrateTypeNum: Int): Boolean {
        // Passes strength 0, which selects the strength setting in vibrateWithStrength, and a
        // fixed usage hint.
        return vibrateWithStrength(context, vibrateTypeNum, 0, 13)
    }

    @JvmStatic
    @SuppressLint("WrongConstant")
    fun vibrateWithStrength(context: Context, effect: Int, strength: Int, usageHint: Int): Boolean {
        val builder = WaveformEffect.Builder()
            .setEffectType(effect)
            .setEffectLoop(false)
            .setUsageHint(usageHint)
        // Zero means follow the strength setting; any other value turns that setting off and
        // applies the value as a fixed strength.
        if (strength == 0) {
            builder.setStrengthSettingEnabled(true)
        } else {
            builder.setStrengthSettingEnabled(false)
                .setEffectStrength(strength)
        }
        val waveformEffect = builder.build()
        return vibrateWaveform(context, waveformEffect)
    }

    /***
     * 提供震动波形接口
     */
    @JvmStatic
    @SuppressLint("WrongConstant")
    fun vibrateWaveform(context: Context, waveformEffect: WaveformEffect): Boolean {
        if (!isLinearMotorSupported()) {
            LogUtil.logWarn(TAG, "vibrator not support")
            return false
        }
        // The as? cast gives null both when the service is absent and when it has another type,
        // and both cases return false.
        val linearmotorVibrator = context.getSystemService("linearmotor") as? LinearmotorVibrator
        if (linearmotorVibrator == null) {
            LogUtil.logWarn(TAG, "LinearmotorVibrator is null")
            return false
        }
        LogUtil.logDebug(TAG, "call vibrate")
        linearmotorVibrator.vibrate(waveformEffect)
        return true
    }

    /**
     * TAG is a compile-time constant, so the methods above can use it even though it is declared
     * last.
     */
    private const val TAG: String = "VibratorUtils"
}

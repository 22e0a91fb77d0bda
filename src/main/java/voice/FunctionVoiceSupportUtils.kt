/*
 * Gate checks that decide whether the voice feature may run, based on call state, the foreground
 * page's configured list type, and several system modes. Each check that blocks the feature logs a
 * reason through KeyLogTrack.logMemoryFail before it returns. isNotInCallMode and
 * isAllowedBySystemModes return true when the feature is allowed, while isBlackListPage returns
 * true when it is blocked. isBlackListPage is suspend because it awaits the config lookup.
 */
package voice

import android.content.Context
import android.media.AudioManager
import app.prisavan.tracking.KeyLogTrack
import com.coloros.commons.LogUtil
import com.coloros.commons.SettingsUtils
import com.coloros.commons.utils.OplusActivityManagerUtils
import prisavan.config.ConfigInfoManager

/**
 * 功能支持判断
 *
 */
object FunctionVoiceSupportUtils {

  private const val TAG = "FunctionSupportUtils"

  /**
   * 判断当前是否未处于语音通话或来电响铃状态
   */
  @JvmStatic
  fun isNotInCallMode(context: Context) : Boolean {
    //语音通话状态监听
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // MODE_NORMAL passes, while an active call, VoIP communication or incoming ringing blocks the
    // feature.
    if (audioManager.mode == AudioManager.MODE_IN_CALL
        || audioManager.mode == AudioManager.MODE_IN_COMMUNICATION
        || audioManager.mode == AudioManager.MODE_RINGTONE) {
      KeyLogTrack.logMemoryFail("Not support in audio mode:${audioManager.mode}")
      return false
    }
    return true
  }

  @JvmStatic
  suspend fun isBlackListPage(context: Context) : Boolean {
    //黑名单页面屏蔽处理
    val topChar = OplusActivityManagerUtils.getTopActivityComponentName()
    // With no top component the type stays null, and the check below falls through to false.
    val flashNoteType = if (topChar == null) null else ConfigInfoManager.getVoicePrisaVanType(context, topChar.packageName, topChar.className)
    LogUtil.logDebug(TAG, "isBlackListPage package:${topChar?.packageName} class:${topChar?.className} flashNoteType:$flashNoteType")
    // Only listType 2 counts as blacklisted, so a null type or any other value is allowed.
    if (flashNoteType?.listType == 2) {
      KeyLogTrack.logMemoryFail("Not support blacklist pages")
      return true
    }
    return false
  }

  /**
   * 判断省电，儿童，青少年模式以及游戏模式
   */
  @JvmStatic
  fun isAllowedBySystemModes(context: Context): Boolean {
    //只有所有系统模式都返回允许才行，某个为不允许就不成立
    //省电模式
    if (SettingsUtils.getSystemInt(context.contentResolver, "super_powersave_mode_state", 0) == 1) {
      KeyLogTrack.logMemoryFail("Not support in Super PowerSave Mode")
      return false
    }
    //儿童模式
    if (SettingsUtils.getGlobalInt(context.contentResolver, "children_mode_on", 0) == 1) {
      KeyLogTrack.logMemoryFail("Not support in Children Mode")
      return false
    }
    //青少年模式
    if (SettingsUtils.getSecureInt(context.contentResolver, "minors_mode_enabled", 0) == 1) {
      KeyLogTrack.logMemoryFail("Not support in Minors Mode")
      return false
    }

    //游戏模式
    if (SettingsUtils.getGlobalInt(context.contentResolver, "debug_gamemode_value", 0) == 1) {
      KeyLogTrack.logMemoryFail("Not support in Game Mode")
      return false
    }
    return true
  }

}

/*
 * Supplies device identifiers from the id SDK, caching the OUID in memory and falling back to a
 * hash of the Android ID when the SDK returns none.
 */
package com.coloros.commons.utils

import android.annotation.SuppressLint
import android.provider.Settings
import android.util.Base64
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import idsdk.IdSdkClient
import idtype.IdType
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object StdIdSdkUtil {
  private var cachedOuid: String = ""

  @SuppressLint("UnsafeHashAlgorithmDetector")
  private fun stringToMD5(string: String): String? {
    return try {
      val digest = MessageDigest.getInstance("MD5")
      val bytes = digest.digest(string.toByteArray(Charset.forName("UTF-8")))
      var base64Str = Base64.encodeToString(bytes, Base64.NO_PADDING or Base64.NO_WRAP)

      // 去除可能的"+"和"/"符号
      if (base64Str.contains("+") || base64Str.contains("/")) {
        base64Str = base64Str.replace("+", "").replace("/", "")
      }
      base64Str
    } catch (e: NoSuchAlgorithmException) {
      LogUtil.logErrorDetail("StdIDSDKUtils", "stringToMD5 fail: MD5 algorithm not found")
      null
    } catch (e: UnsupportedEncodingException) {
      LogUtil.logErrorDetail("StdIDSDKUtils", "stringToMD5 fail: Unsupported encoding")
      null
    }
  }

  fun getOuid(): String {
    // An empty cache triggers a lookup on each call; once a non-empty value is stored, later calls
    // return it without calling the SDK.
    if (cachedOuid.isEmpty()) {
      // 1. 尝试从 SDK 获取
      val context = BaseApplication.context
      cachedOuid = IdSdkClient.obtain(context, IdType.OUID).getOUID()
      // 2. 如果从sdk获取不到，则使用 android id的md5值
      if (cachedOuid == null || cachedOuid.length == 0) {
        val androidId = Settings.Secure.getString(context?.contentResolver, Settings.Secure.ANDROID_ID)!!
        cachedOuid = stringToMD5(androidId) ?: "00000000" // 如果 MD5 转换失败则使用默认值
      }
      // Only an empty hash result reaches here, so the fallback is returned but not cached.
      if (cachedOuid.isEmpty()) {
        return "00000000"
      }
    }
    return cachedOuid
  }

  fun getDuid(): String? {
    try {
      val context = BaseApplication.context
      // The DUID is fetched on every call, not cached, and any thrown error yields null.
      return IdSdkClient.obtain(context, IdType.DUID).getDUID()
    } catch (e: Throwable) {
      LogUtil.logErrorThrowable("StdIDSDKUtils", "duid, error", e)
    }
    return null
  }
}

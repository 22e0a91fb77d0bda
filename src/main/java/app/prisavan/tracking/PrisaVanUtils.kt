/*
 * Stateless helpers for the tracking code: date formatting and parsing into a
 * "yyyy-MM-dd'T'HH:mm:ss" string, locale and resource lookup, checks on installed package metadata
 * and free storage, and reading of a cloud JSON rule string. The only held state is a lazily built
 * window manager. The other members read only their arguments and global application or system
 * state. checkAIFluidBlacklist calls isWechatNotMiniApp with the same rule string, so both read
 * their lists from one JSON text.
 */
package app.prisavan.tracking

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.icu.text.SimpleDateFormat
import android.os.Environment
import android.os.StatFs
import android.view.OplusWindowManager
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import prisavan.config.ConfigInfoManager
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.text.ParseException
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

object PrisaVanUtils {

    /**
     * Built on first access and reused afterwards; never created if nothing reads it.
     */
    val windowManager : OplusWindowManager by lazy {OplusWindowManager()}

    @JvmStatic
    fun formatIsoDateTime(dateLong : Long) : String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        return sdf.format(Date(dateLong))
    }

    @JvmStatic
    fun formatShortDateTime(dateLong : Long) : String {
        // Output is six date digits with a two-digit year, a space, then six time digits, in the
        // default time zone.
        val sdf = SimpleDateFormat("yyMMdd HHmmss", Locale.getDefault())
        return sdf.format(Date(dateLong))
    }

    @JvmStatic
    @Throws(ParseException::class)
    fun reformatToIsoDate(dateString : String, pattern : String): String {
        val dateFormat = SimpleDateFormat(pattern, Locale.getDefault())
        val outputFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        // parse throws ParseException when the start of dateString doesn't fit pattern; the output
        // always uses the same layout as formatIsoDateTime.
        return outputFormatter.format(dateFormat.parse(dateString))
    }

 @JvmStatic
 fun parseChineseTime(timeStr: String, baseDate: LocalDate = LocalDate.now()): String {
        // Finds day, hour and minute fields of one or two digits anywhere in timeStr, such as
        // '5日14时30分'.
        val pattern = Regex("(\\d{1,2})日(\\d{1,2})时(\\d{1,2})分")
        val match = pattern.find(timeStr) ?: throw IllegalArgumentException("data format exception: $timeStr")

        val (day, hour, minute) = match.destructured.let { (d, h, m) ->
            listOf(d.toInt(), h.toInt(), m.toInt())
        }

        // Year and month come from baseDate and only the day is replaced, so '5日14时30分' gives the
        // 5th of the base month at 14:30:00; a day past the month's length or an hour above 23
        // throws DateTimeException.
        val dateTime = baseDate.withDayOfMonth(day).atTime(hour, minute, 0)
        return dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))
    }

    @JvmStatic
    fun getLocaleTag(): String {
        val currentLocale = Locale.getDefault()
        val language = currentLocale.language.lowercase(Locale.ROOT)
        val region = currentLocale.country.uppercase(Locale.ROOT)

        // Language en with country US gives 'en-US', a language with no country gives just the
        // language, and an empty language gives 'en' even when a country is set.
        val localeTag = when{
            language.isNotEmpty() && region.isNotEmpty() -> "$language-$region"
            language.isNotEmpty() -> language
            else -> "en"
        }

        return localeTag
    }

   @JvmStatic
   fun getResourceString(resId: Int): String {
        // Throws NullPointerException when no current context is set.
        val context = BaseApplication.currentContext!!
        return context.getString(resId)
    }

    @SuppressLint("QueryPermissionsNeeded")
    @JvmStatic
    fun isAIMemorySupported(context: Context? = null): Boolean? {
        // An explicit context wins; otherwise the global one must be non-null.
        val appContext = context ?: BaseApplication.currentContext!!
        // Reads the integer meta-data 'supportContinuous' of the fixed package; null when the
        // package isn't installed or has no meta-data bundle.
        val supportValue : Int? = try {
            appContext.packageManager
                .getApplicationInfo("com.oplus.aimemory", PackageManager.GET_META_DATA).metaData
                ?.getInt("supportContinuous")
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtil.logErrorDetail("PrisaVan-Utils","no package found")
            null
        }

        LogUtil.logDebug("PrisaVan-Utils", "isAIMemorySupported, metadata support: $supportValue")
        // Only exactly 1 gives true; a missing package, missing key or any other number gives
        // false.
        return supportValue==1
    }

    @JvmStatic
    fun isStorageLow(minAvailableMB: Long = 10): Boolean {
        val stat = StatFs(Environment.getDataDirectory().path)
        // Free blocks times block size, integer-divided to MiB: with the default 10, 15 MiB left
        // returns false and 9 MiB returns true.
        val availableBytes = stat.availableBlocksLong * stat.blockSizeLong
        val availableMB = availableBytes / (1024 * 1024)
        LogUtil.logDebug("PrisaVan-Utils","isStorageLow: $availableMB")
        return availableMB < minAvailableMB
    }

    @JvmStatic
    fun isWechatNotMiniApp(packageName: String, activityName: String, rulesFromCloud: String): Boolean{
        LogUtil.logDebug("PrisaVan-Utils", "isWechatNotMiniAPP: $packageName, $activityName")
        return try{
            // Any other package name leaves the list null, so the result is false.
            val activityList = if (packageName == "com.tencent.mm") {
                val jsonObject = JSONObject(rulesFromCloud)
                jsonObject.optJSONArray("activityList")
            } else null
            // True only when every activityList entry is non-empty and is not a case-insensitive
            // substring of activityName; an empty array makes all() true, and a missing array
            // gives false.
            val result =  activityList?.let { array ->
                (0 until array.length()).all { index ->
                    val activity = array.optString(index)
                    activity.isNotEmpty() && !activityName.contains(activity, ignoreCase = true)
                }
            } ?: false

            LogUtil.logDebug("PrisaVan-Utils", "isWechatNotMiniAPP result: $result")
            result
        } catch (e: Throwable) {
            LogUtil.logDebug("PrisaVan-Utils", "isWechatNotMiniAPP error: ${e.message}")
            return false
        }
    }

    @JvmStatic
    internal suspend fun checkAIFluidBlacklist(packageName: String, activityName: String): Int{
        LogUtil.logDebug("PrisaVan-Utils","checkAIFluidBlacklist")
        return try {
            val rulesFromCloud = ConfigInfoManager.getAIFluidBackList()
            LogUtil.logDebug("PrisaVan-Utils", "checkAIFluidBlacklist rules: $rulesFromCloud")
            // Result codes: 0 when the package is listed or the activity check holds, 1 when rules
            // load but neither holds or packageList is absent, 2 when rules are empty or anything
            // throws.
            var result = 1
            if (rulesFromCloud.isEmpty()) {
                result = 2
            } else {
                val jsonObject = JSONObject(rulesFromCloud)
                val packageList = jsonObject.optJSONArray("packageList")
                packageList?.let { array ->
                    val isInBlackList = (0 until array.length()).any {
                        array.optString(it) == packageName
                    }
                    // Both checks always run, and isWechatNotMiniApp parses rulesFromCloud again
                    // to read activityList.
                    val isNotMiniApp =
                        isWechatNotMiniApp(packageName, activityName, rulesFromCloud)

                    if (isInBlackList or isNotMiniApp) result = 0
                }
            }

            LogUtil.logDebug("PrisaVan-Utils","checkAIFluidBlacklist result: $result")
            result
        } catch (e: Throwable) {
            LogUtil.logDebug("PrisaVan-Utils", "checkAIFluidBlacklist error: ${e.message}")
            2
        }
    }

    @JvmStatic
    fun readAssetFile(context: Context, fileName: String): String? {
        var reader: BufferedReader? = null
        var inputStream: InputStream? = null
        try {
            // Lines are joined without their separators, so a multi-line asset comes back as one
            // line; on any exception the error is logged and null returned.
            inputStream = context.resources.assets.open(fileName)
            reader = BufferedReader(InputStreamReader(inputStream))
            val sb = StringBuilder()
            var line = reader.readLine()
            while (line != null) {
                sb.append(line)
                line = reader.readLine()
            }
            return sb.toString()
        } catch (e: IOException) {
            LogUtil.logDebug("PrisaVan-Utils","read assets file error ${e.message}")
        } catch (e: Exception) {
            LogUtil.logDebug("PrisaVan-Utils", e.message)
        } finally {
            reader?.close()
            inputStream?.close()
        }
        return null
    }

    // Drops replacement, undefined and control characters
    fun removeInvalidChars(text: String): String {
        val sb = StringBuilder()
        for (char in text) {
            // Tests each UTF-16 char on its own, so the halves of a surrogate pair are checked
            // separately.
            if (char != '\uFFFD' && Character.isDefined(char) && !Character.isISOControl(char)) {
                sb.append(char)
            }
        }
        return sb.toString()
    }
}

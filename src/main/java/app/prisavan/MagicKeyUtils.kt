/*
 * Works out where the side key sits on screen, as an up/down pair of floats. getConfig reads the
 * device XML at CONFIG_PATH through readConfigFromFile. That method pulls the raw position texts
 * out with parseSideKeyConfig, turns them into pairs with parsePosition, and the result is cached
 * in a volatile field. getMagicKeyPosition picks the main or the fold-screen pair from that
 * config. It rescales the pair with calculatePosition when the display width differs from the mode
 * with the smallest physical height. It falls back to getDefaultPosition when there is no config
 * or no matching pair. A failed read leaves the cache null, so the next call tries the file again.
 */
package app.prisavan

import android.content.Context
import android.util.Xml
import android.view.Display
import android.view.WindowManager
import com.coloros.commons.LogUtil
import com.coloros.commons.ScreenUtil
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

object MagicKeyUtils {
    private const val TAG = "MagicKeyUtils"
    private const val CONFIG_PATH = "/odm/etc/devices_config/sidekey_config.xml"

    /**
     * Set only by getConfig; stays null while the file is missing or unreadable, so every call
     * retries the read until one succeeds.
     */
    @Volatile
    private var cachedConfig: MagicKeyConfig? = null

    /**
     * secondScreenPos is null when the fold tag was absent or its text could not be split into two
     * values.
     */
    data class MagicKeyConfig(
        private val onRightSide: Boolean, // 神奇键是否在右侧
        private val mainScreenPos: Pair<Float, Float>, // 主屏位置
        private val secondScreenPos: Pair<Float, Float>?, // 副屏位置
    ) {
        fun getMainScreenPos(): Pair<Float, Float> {
            return mainScreenPos
        }

        fun isOnRightSide(): Boolean {
            return onRightSide
        }

        fun getSecondScreenPos(): Pair<Float, Float>? {
            return secondScreenPos
        }
    }

    @JvmStatic
    fun getDefaultPosition(context: Context): Pair<Float, Float> {
        val screenHeight = (context.getSystemService(Context.WINDOW_SERVICE)
                as WindowManager).defaultDisplay.height
        // Both values are fixed fractions of the current display height; for a height of 2400 this
        // gives up ≈ 442.3 and down ≈ 582.6.
        val up: Float = 0.18430035f * screenHeight
        val down: Float = screenHeight * 0.24274744f
        LogUtil.logWarn(TAG, "getDefaultLocation, screenHeight:$screenHeight, up:$up, down:$down")
        return up to down
    }

    /**
     * 获取神奇键在第几块屏幕的位置
     */
    @JvmStatic
    fun getMagicKeyPosition(context: Context): Pair<Float, Float>? {
        val startMillis = System.currentTimeMillis()
        val magicKeyConfig = getConfig()
        if (magicKeyConfig == null) {
            return getDefaultPosition(context)
        }
        val screenUtil = ScreenUtil.Companion
        val isFoldDevice = screenUtil.isFoldDevice(context)
        val foldingMode = screenUtil.getFoldingMode(context)
        // Only a fold device in folding mode 0 uses the second-screen pair; every other state,
        // including any non-fold device, uses the main pair.
        val configPos: Pair<Float, Float>? = if (isFoldDevice &&
            foldingMode == 0) {
            magicKeyConfig.getSecondScreenPos()
        } else {
            magicKeyConfig.getMainScreenPos()
        }
        LogUtil.logDebug(
            TAG, "getMagicKeyPosition, isFoldDevice:$isFoldDevice," +
                " foldMode:$foldingMode, configPos:$configPos, " +
                "time:${System.currentTimeMillis() - startMillis}"
        )
        // Only the second-screen pair can be null here. When it is, the height-based default is
        // used, not the main pair.
        if (configPos == null) {
            return getDefaultPosition(context)
        }
        return calculatePosition(context, configPos!!)
    }

    /**
     * 适配降分辨率时配置位置不对的情况
     */
    @JvmStatic
    fun calculatePosition(context: Context, configPos: Pair<Float, Float>): Pair<Float, Float> {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val defaultDisplay = wm.defaultDisplay
        val supportedModes: Array<Display.Mode> = defaultDisplay.supportedModes
        val screenWidth = defaultDisplay.width
        val screenHeight = defaultDisplay.height

        // Both start at Int.MAX_VALUE so that an empty mode list can be detected below.
        var minWidth: Int = Int.MAX_VALUE
        var minHeight: Int = Int.MAX_VALUE
        // Keeps the mode with the smallest physical height and records its width and height
        // together. Ties keep the first such mode because the comparison is strict.
        for (mode in supportedModes) {
            val width = mode.physicalHeight
            if (width < minHeight) {
                minHeight = mode.physicalHeight
                minWidth = mode.physicalWidth
            }
        }
        LogUtil.logDebug(TAG, "getMagicKeyPosition, support minWidth:$minWidth" +
                    " minHeight:$minHeight, screen width:$screenWidth height:$screenHeight")
        // Rescaling runs only when at least one mode was found and the current width differs from
        // that mode's width. Example: config up 500, minHeight 2400, screen height 1800 gives 500
        // / 2400 * 1800 = 375.
        if (minWidth != Int.MAX_VALUE && screenWidth != minWidth) {
            // 调整屏幕显示非原始分辨率
            val up = configPos.first / minHeight * screenHeight
            val down = configPos.second / minHeight * screenHeight
            LogUtil.logDebug(TAG, "getMagicKeyPosition calculate position up:$up, down:$down")
            return up to down
        } else {
            // 未启用分辨率调整
            return configPos.first to configPos.second
        }
    }

    @JvmStatic
    fun isOnRightSide(): Boolean {
        val magicKeyConfig = getConfig()
        // False whenever the config could not be loaded.
        return magicKeyConfig?.isOnRightSide() ?: false
    }

    /**
     * 解析从 sidekey 配置读到的神奇键位置
     * 两个值用逗号分割, 前面的是up, 后面的是down
     */
    @JvmStatic
    fun parsePosition(positionText: String): Pair<Float, Float>? {
        // Empty or comma-free text is rejected before any splitting.
        if (positionText.isEmpty() || !positionText.contains(SEPARATOR)) {
            LogUtil.logDebug(TAG, "parsePosition, format error: $positionText")
            return null
        }
        // Empty pieces before the first non-empty one are dropped, but later empty pieces are
        // kept; ",,12,34" becomes ["12", "34"], while "12,,34" keeps the empty middle piece.
        val split = positionText.split(Regex(SEPARATOR)).let {
            val result = mutableListOf<String>()
            var isStart = false
            for (item in it) {
                if (isStart) {
                    result.add(item)
                } else if (item.isNotEmpty()) {
                    isStart = true
                    result.add(item)
                }
            }
            result.toTypedArray()
        }
        if (split.size < 2) {
            LogUtil.logErrorDetail(TAG, "parsePosition split size(${split.size})error:")
            return null
        }
        // Only the first two pieces are used. toFloat throws NumberFormatException on empty or
        // non-numeric pieces, such as those from "12,". That exception is not caught here; when
        // the call comes through getConfig, its catch of Throwable absorbs it.
        val first = split[0].toFloat()
        val second = split[1].toFloat()
        return first to second
    }

    /**
     * Returns the side flag plus the raw main and fold texts; a tag that never appears leaves its
     * text as an empty string.
     */
    @JvmStatic
    fun parseSideKeyConfig(inputStream: InputStream): Triple<Boolean, String, String>? {
        try {
            var onRightSide = false
            var mainScreenPositionText = ""
            var secondScreenPositionText = ""
            // Namespace processing is off, so tags match by their plain names; a null encoding
            // leaves encoding detection to the parser.
            val xmlParser = Xml.newPullParser().apply {
                setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                setInput(inputStream, null)
            }
            while (xmlParser.eventType != XmlPullParser.END_DOCUMENT) {
                if (xmlParser.eventType == XmlPullParser.START_TAG) {
                    // A later matching tag overwrites an earlier one. onRightSide is set by either
                    // right-side tag and never cleared by the left one, so a file containing both
                    // main tags reports the right side together with whichever main text came
                    // last.
                    when (xmlParser.name) {
                        "action_position_right_pixel" -> {
                            mainScreenPositionText = xmlParser.nextText()
                            onRightSide = true
                        }
                        "action_position_left_pixel" -> {
                            mainScreenPositionText = xmlParser.nextText()
                        }
                        "action_position_right_fold_pixel" -> {
                            secondScreenPositionText = xmlParser.nextText()
                            onRightSide = true
                        }
                    }
                }
                // nextText leaves the parser on the END_TAG, so this advance moves past it to the
                // next event.
                xmlParser.next()
            }
            LogUtil.logDebug(
                TAG, "parseSideKeyConfig, isOnRight:$onRightSide" +
                            ", main:$mainScreenPositionText, second:$secondScreenPositionText")
            return Triple(onRightSide, mainScreenPositionText, secondScreenPositionText)
        } catch (e: XmlPullParserException) {
            LogUtil.logErrorThrowable(TAG, "parseSideKeyConfig ParseError", e)
        } catch (e: IOException) {
            LogUtil.logErrorThrowable(TAG, "parseSideKeyConfig IOException", e)
        } finally {
            // The stream is closed on every path, including success, so callers must not reuse it.
            inputStream.close()
        }
        // Reached only after a caught parse or I/O error.
        return null
    }

    @JvmStatic
    fun readConfigFromFile(): MagicKeyConfig? {
        LogUtil.logDebug(TAG, "readConfigFromLocalFile")
        val configFile = File(CONFIG_PATH)
        if (!configFile.exists()) {
            LogUtil.logErrorDetail(TAG, "sidekey_config.xml not found")
            return null
        }
        // If opening the file throws, the exception happens outside parseSideKeyConfig's try and
        // reaches getConfig's catch.
        val config = parseSideKeyConfig(FileInputStream(configFile))
        if (config == null) {
            LogUtil.logErrorDetail(TAG, "sidekey_config.xml parse error")
            return null
        }
        // The main pair is required; the fold pair is optional and may be null.
        val mainScreenPosition = parsePosition(config.second) // second是主屏的位置
        if (mainScreenPosition == null) {
            LogUtil.logErrorDetail(TAG, "get main screen position null.")
            return null
        }
        return MagicKeyConfig(
            onRightSide = config.first,
            mainScreenPos = mainScreenPosition,
            secondScreenPos = parsePosition(config.third)
        )
    }

    @JvmStatic
    fun getConfig(): MagicKeyConfig? {
        // Any Throwable from reading or parsing is logged and leaves the cache null.
        if (cachedConfig == null) {
            try {
                cachedConfig = readConfigFromFile()
                LogUtil.logDebug(TAG, "readConfigFromLocalFile complete")
            } catch (e: Throwable) {
                LogUtil.logErrorDetail(TAG, "readConfigFromLocalFile failed: ${e.javaClass.simpleName}:${e.message}")
            }
        }
        return cachedConfig
    }

    /**
     * Also used as a regex pattern in parsePosition; a comma has no special meaning in a regex.
     */
    private const val SEPARATOR = ","
}

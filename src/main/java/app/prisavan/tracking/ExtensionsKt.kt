/*
 * Extension helpers for the collection pipeline: null-tolerant checks on timestamps, trigger types
 * and time text, directory creation, and activity launching. Launching goes through the keyguard
 * router page when the screen is locked, and otherwise asks for overlay permission when it is
 * missing. Two heavier conversions shape extracted data for display and upload. Recognized
 * entities are grouped into a short, capped list. Page data is packed into a PreprocessData whose
 * extraData field carries a JSON string of links, window state and extension data.
 */
package app.prisavan.tracking

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.coloros.commons.LogUtil
import com.coloros.commons.runOnMainThread
import com.coloros.commons.utils.PackageUtils
import com.coloros.commons.utils.WindowUtils
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType
import com.oplus.gleanerservice.prisavan.framework.ability.extract.PageData
import com.oplus.gleanerservice.prisavan.framework.entity.IEntity
import com.oplus.gleanerservice.prisavan.framework.entity.PersonalInfo
import com.oplus.gleanerservice.prisavan.framework.entity.PersonalInfos
import com.oplus.gleanerservice.prisavan.framework.entity.ScheduleTimeX
import com.oplus.gleanerservice.prisavan.framework.entity.Todo
import com.oplus.gleanerservice.prisavan.framework.entity.personal.BasePersonalInfo
import com.oplus.gleanerservice.prisavan.framework.entity.schedule.BaseSchedule
import com.oplus.gleanerservice.prisavan.framework.schema.PreprocessData
import com.oplus.gleanerservice.prisavan.framework.ui.fluidcloud.KeyguardRouterActivity
import app.extension.decodeBase64Twice
import data.security.DataPreprocessManager
import java.io.File
import java.io.IOException
import org.json.JSONObject

/**
 * [other]时间是否晚于当前值
 */
fun Long?.isLaterThan(other: Long?): Boolean {
    // Null on either side gives false; true only when other is strictly greater, e.g.
    // 100L.isLaterThan(200L) is true but 200L.isLaterThan(200L) is false.
    return this != null && other != null && other > this
}

fun File.ensureDirectory() {
    if (exists()) {
        if (!isDirectory) {
            throw IOException("File $this exists and is not a directory. Unable to create directory.")
        }
    } else if (!mkdirs() && !isDirectory) {
        throw IOException("Unable to create directory $this")
    }
}

/**
 * 是否开启CUI收集
 */
fun TriggerType.isCuiCollectEnabled(cuiCollectType: Int): Boolean {
    // Both conditions are required: a cuiCollectType of 1 under any other trigger type still gives
    // false.
    return this == TriggerType.CUI && cuiCollectType == 1
}

/**
 * 是否有时间暗号
 */
fun ScheduleTimeX?.hasTimex(): Boolean {
    return this != null && this.timex != null && this.timex.isNotEmpty()
}

/**
 * 是否有收集按钮的截屏触发类型
 */
fun TriggerType.isScreenshotTrigger(): Boolean {
    return this == TriggerType.SCREENSHOT_NORMAL
            || this == TriggerType.SCREENSHOT_LONG
            || this == TriggerType.SCREENSHOT_AREA
            || this == TriggerType.BREENO_TOUCH
}

/**
 * 是否为有效时间文本
 */
fun String?.isValidText(): Boolean {
    // Null and empty strings are rejected before TimeUtils.isValidTimex is consulted.
    return this != null && this.isNotEmpty() && TimeUtils.isValidTimex(this)
}

/**
 * 是否为未来时间
 */
fun Long?.isFutureTime(): Boolean {
    // Compared with the wall clock at call time, so a value equal to now is not counted as future.
    return this != null && this > System.currentTimeMillis()
}

fun Context.startActivityOrRequestOverlay(intent: Intent) {
    if (!Settings.canDrawOverlays(this)) {
        // Without overlay permission the intent is never started; OverlayPermissionAction is
        // posted to the main thread instead.
        runOnMainThread(action = OverlayPermissionAction)
    } else {
        startActivity(intent)
    }
}

fun Context.startActivityWithKeyguard(intent: Intent) {
    // 如果锁屏显示则直接拉起UI
    val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
    // A missing service and an unlocked keyguard both take the normal path; only a confirmed
    // locked state hands the target intent to KeyguardRouterActivity.
    if (keyguardManager?.isKeyguardLocked == true) {
        // 跳转到悬浮窗中转页（锁屏页显示）
        KeyguardRouterActivity.start(this, intent)
    } else {
        startActivityOrRequestOverlay(intent)
    }
}

/**
 * Each BasePersonalInfo is converted and later merged into one PersonalInfos, and each
 * BaseSchedule may expand into several calendar schedules; entities of any other type are dropped.
 */
fun List<IEntity>.toBusinessEntities(
    context: Context,
    triggerType: TriggerType
): List<IEntity> {
    LogUtil.logDebug("PrisaVan-Ext", "toBusinessEntity, size: $size")
    if (isEmpty()) {
        return emptyList()
    }
    // Checked once; when the calendar app is missing, schedules are still converted and counted
    // for logging but left out of the result.
    val isCalendarInstalled =
        PackageUtils.isPackageInstalled(context, "com.coloros.calendar")

    if (!isCalendarInstalled) {
        LogUtil.logWarn("PrisaVan-Ext", "toBusinessEntity, calendar not installed")
    }
    val outEntities = mutableListOf<IEntity>()
    val scheduleEntities = mutableListOf<IEntity>()
    val personalList = mutableListOf<PersonalInfo>()
    forEach {
        when (it) {
            is BasePersonalInfo -> {
                personalList.add(it.toPersonalInfo())
            }

            is BaseSchedule -> {
                val isVoiceCollect = triggerType.isVoiceCollect
                // 只有语音收集时才展示待办
                if (it is Todo && !isVoiceCollect) {
                    LogUtil.logDebug("PrisaVan-Ext", "toBusinessEntity, is not voice collect, todo not show")
                } else {
                    // toCalendarSchedule returns a list, so one schedule can add several entries.
                    scheduleEntities.addAll(it.toCalendarSchedule(isVoiceCollect))
                }
            }
        }
    }
    // These counts are taken before the calendar filter and the size cap below.
    KeyLogTrack.logEntitySchedule(scheduleEntities.size)
    KeyLogTrack.logEntityPerson(personalList.size)
    if (personalList.isNotEmpty()) {
        // Index 0 keeps the merged personal card ahead of every schedule, so truncation never
        // drops it.
        outEntities.add(0, PersonalInfos(personalList))
    }
    if (isCalendarInstalled) {
        outEntities.addAll(scheduleEntities)
    }
    // Up to three entries pass unchanged; longer lists are cut to four for TriggerType.SCREENSHOT
    // and to three otherwise. Example: one PersonalInfos plus five schedules makes six, trimmed to
    // four under SCREENSHOT or three for any other trigger.
    return if (outEntities.size > 3) {
        outEntities.take(if (triggerType == TriggerType.SCREENSHOT) 4 else 3)
    } else {
        outEntities
    }
}

suspend fun PageData.toPreprocessData(
    context: Context,
    triggerType: TriggerType,
    cuiContent: String?,
    screenshotUri: String? = "",
    resultType: PreprocessData.ResultType = PreprocessData.ResultType.UNKNOWN
): PreprocessData {
    // 取消预处理时不传递截图
    val isCancelPreprocess =
        resultType == PreprocessData.ResultType.PREPROCESS_CANCEL
    // Null on cancel, the caller's URI for screenshot-style triggers (empty by default), otherwise
    // a shared URI made from the page's own bitmap if it has one; null becomes an empty string in
    // the result.
    val verifyScreenshot =
        if (isCancelPreprocess) {
            null
        } else {
            if (triggerType.isScreenshotTrigger()) {
                screenshotUri
            } else {
                screenshot?.let {
                    BitmapShareHelper.getGrantShareUri(context, it)
                }
            }
        }
    // Any exception while building the JSON, such as dataExt that is not valid JSON text, leaves
    // result null and extraData empty instead of failing the call.
    val result = runCatching {
        JSONObject().apply {
            // putOpt skips null values, so absent links are simply left out of the JSON.
            putOpt("applink", this@toPreprocessData.appLink)
            putOpt("wxAppLink", this@toPreprocessData.wxAppLink)
            putOpt("zfbAppLink", this@toPreprocessData.zfbAppLink)
            putOpt("triggerType", triggerType.value)
            // CUI模式下附带CUI内容
            if (triggerType == TriggerType.CUI) {
                putOpt("cuiContent", cuiContent)
            }
            var devMode = ""
            // 当前主屏是否有平行窗
            if (WindowUtils.isSplitScreenActive()) {
                // 开发者参数
                devMode = "ParallelWin"
                // 当前焦点窗口截屏文件名
                val fileName = "${System.currentTimeMillis()}_focusWindow_1.jpeg"
                // Canceled preprocessing never shares the focus window screenshot; the key is
                // still written, with an empty string.
                val focusWindowScreenshot =
                    this@toPreprocessData.takeIf { !isCancelPreprocess }?.focusWindowScreenshot
                putOpt(
                    "focusWindowScreenshot",
                    focusWindowScreenshot?.let {
                        BitmapShareHelper.getGrantShareUri(context, it, fileName)
                    } ?: ""
                )
            }
            if (WindowUtils.isHorizontal(context)) {
                // devMode ends as ParallelWin, Landscape or ParallelWin,Landscape, and is omitted
                // when neither applies.
                devMode = if (devMode.isNotEmpty()) "$devMode,Landscape" else "Landscape"
            }
            if (devMode.isNotEmpty()) {
                putOpt("devMode", devMode)
            }
            putOpt("filePath", this@toPreprocessData.filePath)
            putOpt(
                "isNeedMasterParam",
                with(DataPreprocessManager) {
                    this@toPreprocessData.isNeedMasterParam.masterParamFor(resultType)
                }
            )
            putOpt("pageType", this@toPreprocessData.pageType)
            if (!this@toPreprocessData.dataExt.isNullOrEmpty()) {
                // dataExt is embedded as a nested JSON object, not as a string.
                putOpt("dataExt", this@toPreprocessData.dataExt?.let { JSONObject(it) })
            }
        }.toString()
    }.getOrNull()
    result?.let {
        LogUtil.logDebug("DataPreprocessManager", "dealResult extraData success: ${it.decodeBase64Twice()}")
    }

    // Null text fields from the page become empty strings; collectTime is stored both formatted
    // and as its raw number.
    return PreprocessData(
        packageName = packageName,
        activityName = activityName,
        collectTime = PrisaVanUtils.formatShortDateTime(collectTime),
        collectTimestamp = collectTime.toString(),
        appName = appName,
        text = content.orEmpty(),
        title = title.orEmpty(),
        updateTimestamp = null,
        categories = listOf("common"),
        screenshot = verifyScreenshot.orEmpty(),
        deepLink = deepLink.orEmpty(),
        dataAbstract = PreprocessData.DataAbstract.create(),
        sceneName = "common",
        thing = null,
        extraData = result.orEmpty(),
        summaryType = 2,
        scheduleSecurityResult = 2,
        resultType = resultType
    )
}

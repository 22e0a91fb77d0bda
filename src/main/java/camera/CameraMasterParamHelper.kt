/*
 * Turns a MasterParamInfo into display and launch data for a camera preset: a shortened title, a
 * deep link with URL-encoded query values, and a fixed-order list of icon/text pairs, also offered
 * as a JSON array. applyLangMapping parses the stored language-mapping JSON and writes localized
 * strings through setCacheFilterType, setCachedSoftLight and setCachedVignette. buildTitle and
 * buildIconItems read values back through the matching getters, so applyLangMapping needs to run
 * before them to show localized text.
 */
package camera

import android.content.Context
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.R
import com.oplus.gleanerservice.prisavan.framework.entity.IconTextItem
import com.oplus.gleanerservice.prisavan.framework.entity.MasterParamInfo
import app.extension.jsonToBean
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object CameraMasterParamHelper {

    private const val TAG = "CameraMasterParamHelper"
    private const val MAX_TITLE_LENGTH = 15
    /**
     * Titles longer than MAX_TITLE_LENGTH keep this many characters plus "...". A 20-character
     * title becomes 12 characters plus "...", 15 in total.
     */
    private const val MAX_TITLE_SUBSTRING_LENGTH = 12
    private const val CAMERA_DEEP_LINK_PREFIX =
        "camera://import.preset/data?"

    fun buildTitle(masterInfo: MasterParamInfo, context: Context): String {
        val presetName = masterInfo.presetName.trim()
        val filterTypeName = masterInfo.getCacheFilterType()
        // A preset name without a filter type drops to the saved-preset string, so the preset name
        // only appears alongside a filter type, as in "Film-Sunset".
        val titleContent = when {
            presetName.isNotEmpty() && !filterTypeName.isNullOrEmpty() -> "$filterTypeName-$presetName"
            !filterTypeName.isNullOrEmpty() -> "${context.getString(R.string.master_param_text)}-$filterTypeName"
            else -> context.getString(R.string.master_param_fluid_saved)
        }
        return if (titleContent.length > MAX_TITLE_LENGTH) {
            titleContent.take(MAX_TITLE_SUBSTRING_LENGTH) + "..."
        } else {
            titleContent
        }
    }

    fun buildDeepLinkUri(masterParamInfo: MasterParamInfo): String {
        return kotlin.runCatching {
            // Entries with null or blank values are left out, and only values are URL-encoded, not
            // keys. For example, {style="a b", empty=""} gives "style=a+b". Any exception returns
            // the bare prefix with no query.
            val paramString = masterParamInfo.buildParamsMap()
                .filterValues { !it.isNullOrBlank() }
                .entries
                .joinToString("&") { (key, value) ->
                    "$key=${URLEncoder.encode(value, "UTF-8")}"
                }
            "$CAMERA_DEEP_LINK_PREFIX$paramString"
        }.getOrElse {
            LogUtil.logErrorDetail(TAG, "buildCameraDeepLinkUri error: ${it.message}")
            CAMERA_DEEP_LINK_PREFIX
        }
    }

    fun buildIconItems(masterParamInfo: MasterParamInfo): List<IconTextItem> {
        val iconList = mutableListOf<Pair<String, String>>()
        // The intensity icon is only added when filterType is not "0". The list therefore has
        // seven or eight items, always in this order.
        if (masterParamInfo.filterType != "0") {
            iconList.add(masterParamInfo.filterIntensity to "./assets/images/icon_filter_intensity.png")
        }
        // A null cached value shows as "-" rather than an empty label.
        iconList.add((masterParamInfo.getCachedSoftLight() ?: "-") to "./assets/images/icon_soft_light.png")
        iconList.add(masterParamInfo.tonality to "./assets/images/icon_tonality.png")
        iconList.add(masterParamInfo.saturation to "./assets/images/icon_saturation.png")
        iconList.add(masterParamInfo.coldWarm to "./assets/images/icon_cold_warm.png")
        iconList.add(masterParamInfo.cyanMagenta to "./assets/images/icon_cyan_magenta.png")
        iconList.add(masterParamInfo.sharpness to "./assets/images/icon_sharpness.png")
        iconList.add((masterParamInfo.getCachedVignette() ?: "-") to "./assets/images/icon_vignette.png")
        return iconList.map { IconTextItem(it.first, it.second) }
    }

    fun iconItemsToJson(masterParamInfo: MasterParamInfo): JSONArray {
        val iconArray = JSONArray()
        buildIconItems(masterParamInfo).forEach { item ->
            iconArray.put(JSONObject().apply {
                put("text", item.text ?: "")
                put("image", item.iconPath)
                put("color", "#CCFFFFFF")
            })
        }
        return iconArray
    }

    fun pickLocalizedText(langMapping: MasterParamInfo.ParamLangMapping?, lang: String): String {
        if (langMapping == null) return ""
        // Any language other than the three Chinese tags falls back to the English text. A null
        // mapping or a null text for the chosen language yields "".
        return when (lang) {
            "zh-CN" -> langMapping.zhCN
            "zh-HK" -> langMapping.zhHK
            "zh-TW" -> langMapping.zhTW
            else -> langMapping.en
        } ?: ""
    }

    fun MasterParamInfo.applyLangMapping(lang: String) {
        LogUtil.logDebug(TAG, "parseLangMapping lang: $lang")
        var filterTypeLangMapping: MasterParamInfo.ParamLangMapping? = null
        var softLightLangMapping: MasterParamInfo.ParamLangMapping? = null
        var vignetteLangMapping: MasterParamInfo.ParamLangMapping? = null
        // Mappings parsed before a failure are kept; the rest stay null.
        runCatching {
            filterTypeLangMapping = if (mappingFilterType.isNotBlank()) {
                mappingFilterType.jsonToBean<MasterParamInfo.ParamLangMapping>(MasterParamInfo.ParamLangMapping::class.java)
            } else {
                null
            }
            softLightLangMapping = if (mappingSoftLight.isNotBlank()) {
                mappingSoftLight.jsonToBean<MasterParamInfo.ParamLangMapping>(MasterParamInfo.ParamLangMapping::class.java)
            } else {
                null
            }
            // Unlike the two fields above, the vignette mapping is only assigned here when its
            // JSON is non-blank, and otherwise keeps its initial null.
            if (mappingVignette.isNotBlank()) {
                vignetteLangMapping = mappingVignette.jsonToBean<MasterParamInfo.ParamLangMapping>(MasterParamInfo.ParamLangMapping::class.java)
            }
        }.onFailure {
            LogUtil.logErrorDetail(TAG, "parseLangMapping error: ${it.message}")
        }

        // These setters run even when parsing failed or a mapping is blank, so earlier cached
        // values are overwritten with "".
        setCacheFilterType(pickLocalizedText(filterTypeLangMapping, lang))
        setCachedSoftLight(pickLocalizedText(softLightLangMapping, lang))
        setCachedVignette(pickLocalizedText(vignetteLangMapping, lang))
    }
}

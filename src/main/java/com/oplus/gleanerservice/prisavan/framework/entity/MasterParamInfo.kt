/*
 * Holds one preset's photo-adjustment parameters, read from JSON by Gson with every value kept as
 * a String. isValid checks which values are present and numeric. buildParamsMap then turns the
 * record into a key-to-value map. Three of its entries come from caches that callers fill through
 * setters rather than from the JSON. Those setters must run before buildParamsMap, or the filter,
 * soft-light and vignette entries stay null.
 */
package com.oplus.gleanerservice.prisavan.framework.entity

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class MasterParamInfo(
    @SerializedName("preset_name")
    val presetName: String,
    
    @SerializedName("filter_type")
    val filterType: String,
    
    @SerializedName("filter_intensity")
    val filterIntensity: String,
    
    @SerializedName("soft_light")
    val softLight: String,
    
    @SerializedName("tonality")
    val tonality: String,
    
    @SerializedName("saturation")
    val saturation: String,
    
    @SerializedName("cold_warm")
    val coldWarm: String,
    
    @SerializedName("cyan_magenta")
    val cyanMagenta: String,
    
    @SerializedName("sharpness")
    val sharpness: String,
    
    @SerializedName("vignette")
    val vignette: String,
    
    @SerializedName("mapping_filter_type")
    val mappingFilterType: String,

    @SerializedName("mapping_soft_light")
    val mappingSoftLight: String,

    @SerializedName("mapping_vignette")
    val mappingVignette: String,

    var type: String = "master_param"
) : IEntity {
    
    /**
     * These are declared in the body rather than the constructor, so data-class equals, hashCode
     * and copy ignore them, and a copy() starts with all three null.
     */
    private var cacheFilterType: String? = null
    private var cachedSoftLight: String? = null
    private var cachedVignette: String? = null

    /**
     * Each property carries one locale's text under its language-tag key, and any of them may be
     * absent.
     */
    @Keep
    data class ParamLangMapping(
        @SerializedName("zh-CN")
        val zhCN: String?,
        
        @SerializedName("en")
        val en: String?,
        
        @SerializedName("zh-HK")
        val zhHK: String?,
        
        @SerializedName("zh-TW")
        val zhTW: String?
    )

    override fun write(): Int {
        return 0
    }

    override fun isValid(): Boolean {
        // Whitespace-only values count as empty, so "  " fails just like "".
        if (listOf(mappingFilterType, mappingSoftLight, mappingVignette).any { it.trim().length <= 0 }) {
            return false
        }

        // Each value must parse as a float: "1.5" or "-3" passes, "" or "abc" fails. softLight,
        // vignette and presetName are not checked.
        if (listOf(tonality, saturation, coldWarm, cyanMagenta, sharpness).any {
                it.toFloatOrNull() == null
            }) {
            return false
        }
        // When filterType is exactly "0", filterIntensity is never checked. Any other filterType
        // requires filterIntensity.toFloatOrNull() to be non-null.
        return (filterType == "0" || filterIntensity.toFloatOrNull() != null)
    }

    /**
     * The map uses the cached names, not the raw filterType, softLight and vignette fields, and it
     * leaves out all three mapping fields.
     */
    fun buildParamsMap(): Map<String, String?> {
        return mapOf(
            "preset_name" to presetName,
            "filter_name" to cacheFilterType,
            "filter_intensity" to filterIntensity,
            "soft_light_name" to cachedSoftLight,
            "tonality" to tonality,
            "saturation" to saturation,
            "cold_warm" to coldWarm,
            "cyan_magenta" to cyanMagenta,
            "sharpness" to sharpness,
            "vignette" to cachedVignette
        )
    }
    
    fun setCacheFilterType(filterType: String?) {
        cacheFilterType = filterType
    }
    
    fun getCacheFilterType(): String? {
        return cacheFilterType
    }
    
    fun setCachedSoftLight(softLight: String?) {
        cachedSoftLight = softLight
    }
    
    fun getCachedSoftLight(): String? {
        return cachedSoftLight
    }
    
    fun setCachedVignette(vignette: String?) {
        cachedVignette = vignette
    }
    
    fun getCachedVignette(): String? {
        return cachedVignette
    }
}

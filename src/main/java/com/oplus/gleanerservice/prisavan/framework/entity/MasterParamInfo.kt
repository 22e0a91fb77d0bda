package com.oplus.gleanerservice.prisavan.framework.entity

import androidx.annotation.Keep
import fj.t_2
import k7.c_2

@Keep
data class MasterParamInfo(
    @c_2("preset_name")
    val presetName: String,
    
    @c_2("filter_type")
    val filterType: String,
    
    @c_2("filter_intensity")
    val filterIntensity: String,
    
    @c_2("soft_light")
    val softLight: String,
    
    @c_2("tonality")
    val tonality: String,
    
    @c_2("saturation")
    val saturation: String,
    
    @c_2("cold_warm")
    val coldWarm: String,
    
    @c_2("cyan_magenta")
    val cyanMagenta: String,
    
    @c_2("sharpness")
    val sharpness: String,
    
    @c_2("vignette")
    val vignette: String,
    
    @c_2("mapping_filter_type")
    val mappingFilterType: String,

    @c_2("mapping_soft_light")
    val mappingSoftLight: String,

    @c_2("mapping_vignette")
    val mappingVignette: String,

    var type: String = "master_param"
) : IEntity {
    
    /**
     * These cached values are declared in the body, not the constructor. So they are left out of
     * the data-class equals, hashCode and toString, and copy() resets them to null.
     */
    private var cacheFilterType: String? = null
    private var cachedSoftLight: String? = null
    private var cachedVignette: String? = null

    @Keep
    data class ParamLangMapping(
        @c_2("zh-CN")
        val zhCN: String?,
        
        @c_2("en")
        val en: String?,
        
        @c_2("zh-HK")
        val zhHK: String?,
        
        @c_2("zh-TW")
        val zhTW: String?
    )

    override fun write(): Int {
        return 0
    }

    override fun isValid(): Boolean {
        // A mapping value that is empty or only whitespace makes the entity invalid, because it is
        // checked after trim().
        if (listOf(mappingFilterType, mappingSoftLight, mappingVignette).any { it.trim().length <= 0 }) {
            return false
        }

        if (listOf(tonality, saturation, coldWarm, cyanMagenta, sharpness).any {
                t_2.l(it) == null
            }) {
            return false
        }
        // When filterType is exactly "0", filterIntensity is never checked. Any other filterType
        // requires t_2.l(filterIntensity) to be non-null.
        return (filterType == "0" || t_2.l(filterIntensity) != null)
    }

    /**
     * The filter, soft-light and vignette entries come from the cached fields, not the raw
     * properties. They stay null until the matching setters run.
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

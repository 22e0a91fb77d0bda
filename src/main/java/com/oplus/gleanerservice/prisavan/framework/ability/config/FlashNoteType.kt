/*
 * Holds page-type settings whose list fields are stored as comma-separated strings. The
 * get...Items and get...List methods split those strings on commas, and return null when the field
 * is null. getPageType picks a page kind from pageType and the given url and file path.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.config

import androidx.annotation.Keep

import com.oplus.gleanerservice.prisavan.framework.ability.extract.AppletData

@Keep
data class FlashNoteType(
    var listType: Int = 0,
    var textType: String? = null,
    var specialList: String? = null,
    var nativeList: String? = null,
    var titleSpecialList: String? = null,
    var offScreenTextRequired: Boolean = false,
    var screenshotRule: MutableList<ScreenshotRule>? = null,
    var appletList: MutableList<AppletData>? = null,
    var pageType: String? = null,
    var urlBadRule: String? = null,
    var dpBadRule: String? = null,
    var viewVisibleRule: String? = null,

    var isNeedMasterParam: Int = 0,

    ) {
    /**
     * Splitting keeps surrounding whitespace and empty parts, so "a,,b" gives three items, the
     * middle one empty.
     */
    fun getNativeListItems(): List<String>? {
        return nativeList?.split(SYMBOL_SPLIT)
    }

    fun getSpecialListItems(): List<String>? {
        return specialList?.split(SYMBOL_SPLIT)
    }

    fun getTitleSpecialListItems(): List<String>? {
        return titleSpecialList?.split(SYMBOL_SPLIT)
    }

    fun getViewVisibleRuleItems(): List<String>? {
        return viewVisibleRule?.split(SYMBOL_SPLIT)
    }

    fun getDpBadRuleList(): List<String>? {
        return dpBadRule?.split(SYMBOL_SPLIT)
    }

    fun getUrlBadRuleList(): List<String>? {
        return urlBadRule?.split(SYMBOL_SPLIT)
    }

    /**
     * The checks run in order: "video" only when the url is non-empty, then "post", then "file"
     * when filePath is non-empty, and otherwise an empty string. For example, pageType "video"
     * with a null url and the path "a.txt" gives "file".
     */
    fun getPageType(url: String?, filePath: String?): String {
        if (pageType == PAGE_TYPE_VIDEO && !url.isNullOrEmpty()) {
            return PAGE_TYPE_VIDEO
        }
        if (pageType == PAGE_TYPE_POST) {
            return PAGE_TYPE_POST
        }
        if (!filePath.isNullOrEmpty()) {
            return PAGE_TYPE_FILE
        }

        return ""
    }

    companion object {

        private const val PAGE_TYPE_VIDEO = "video"
        private const val PAGE_TYPE_POST = "post"
        private const val PAGE_TYPE_FILE = "file"
        private const val SYMBOL_SPLIT = ","
    }
}

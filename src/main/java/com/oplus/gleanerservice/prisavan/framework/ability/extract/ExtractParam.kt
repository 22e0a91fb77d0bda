/*
 * Holds the lists that a class name is checked against. Each contains method returns true as soon
 * as the name includes any entry as a substring. It returns false when that list is null or empty.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.extract

import androidx.annotation.Keep

/**
 * 数据提取参数
 * specialList      定制化的包名或类名黑名单列表

 */
@Keep
data class ExtractParam(
    var specialList: List<String>?,
    var nativeList: List<String>?,
    var titleSpecialList: List<String>?,
    var appletList: List<AppletData>?
) {
    /**
     * Example: with nativeList ["Browser"], the name "com.x.BrowserActivity" matches, and the loop
     * stops at that first hit.
     */
    fun containInNatives(className: String): Boolean {
        var ret = false
        if (!nativeList.isNullOrEmpty()) {
            // 只要包含自研应用列表中的任意字段都认为命中
            for (s in nativeList!!) {
                // String.contains is case-sensitive here, so "browser" would not match "Browser".
                if (className.contains(s)) {
                    ret = true
                    break
                }
            }
        }
        return ret
    }

    fun containInSpecials(className: String): Boolean {
        var ret = false
        if (!specialList.isNullOrEmpty()) {
            // 黑名单只要包含任意一个字段都认为命中
            for (s in specialList!!) {
                if (className.contains(s)) {
                    ret = true
                    break
                }
            }
        }
        return ret
    }

    /**
     * This is the same substring test as above, run against titleSpecialList.
     */
    fun containInTitle(className: String): Boolean {
        var ret = false
        if (!titleSpecialList.isNullOrEmpty()) {
            // 黑名单只要包含任意一个字段都认为命中
            for (s in titleSpecialList!!) {
                if (className.contains(s)) {
                    ret = true
                    break
                }
            }
        }
        return ret
    }

    /**
     * Only the three string lists are printed; appletList is left out.
     */
    override fun toString(): String {
        return "{" +
                "specialList:$specialList, " +
                "nativeList:$nativeList, " +
                "titleSpecialList:${titleSpecialList}"+
                "}"
    }
}

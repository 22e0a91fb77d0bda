/*
 * Groups url, deepLink, filePath and dataExt strings, each nullable and defaulting to empty.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.extract

import androidx.annotation.Keep

@Keep
data class PageResultData(
    val url:String? = "",
    var deepLink:String? = "",
    var filePath: String? = "",
    var dataExt: String? = ""
)

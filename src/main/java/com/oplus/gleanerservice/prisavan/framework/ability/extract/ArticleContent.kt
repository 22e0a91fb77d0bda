/*
 * A mutable record of extracted content: only contents is non-null by default (an empty list), and
 * every other field stays null until an extractor sets it.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.extract

import androidx.annotation.Keep

@Keep
data class ArticleContent(
    var title: String? = null,
    var contents: MutableList<String> = mutableListOf(),
    var offScreenContent: MutableList<String>? = null,
    var url: String? = null,           // webView提供的远程链接
    var appLink: String? = null,       // 浏览器提供的远程链接
    var pics: MutableList<String>? = null,
    var wxAppLink: String? = null,
    var zfbAppLink: String? = null,
    var pagePath: String? = null,    //小程序提取page链接
    var filePath: String? = null,
    var appletId: String? = null, //小程序id
    var targetWxAppId: String? = null, // 小程序的appid
    var appletParams: String? = null, //跳转小程序的参数
    var dataExt: String? = null
)

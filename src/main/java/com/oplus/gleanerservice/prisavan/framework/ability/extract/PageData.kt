/*
 * Carries the data captured from one app page: app and activity identity, link strings,
 * screenshots, text content, page flags and capture time. Fields declared var, mostly defaulting
 * to empty strings, can be filled in after construction.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.extract

import android.graphics.Bitmap
import androidx.annotation.Keep

/**
 * As a data class, copy is shallow: a copied instance shares the same Bitmap objects.
 */
@Keep
data class PageData(
        val appName: String,
        val packageName: String,
        val activityName: String,
        var deepLink: String?,
        var appLink: String?,
        val screenshot: Bitmap?,
        val focusWindowScreenshot: Bitmap?,
        var content: String?,
        val isArticle: Boolean,
        val isOcrPage: Boolean,
        var isAIFluidBackList: Boolean = false,
        val collectTime: Long ,
        val attachedPics: List<String>?,
        var title: String? = "",
        val offScreenContent: String? = "",
    //微信小程序二跳+页面参数
        var wxAppLink: String? = "",
    //支付宝二跳
        var zfbAppLink: String? = "",
        var pagePath: String? = "",
        var pageLabel: String? = "",
        var filePath: String? = "",
        var appletId: String? = "",
        var appletParams: String? = "",
        var targetWxAppId:String? = "",
        var isNeedMasterParam: Int = 0,
        var pageType: String? = "",
        var dataExt: String? = ""
)

/*
 * Describes one applet entry; its link and text rules default to zero.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.extract

import androidx.annotation.Keep

@Keep
data class AppletData(
    var name: String,
    var id: String,
    var origId: String,
    var linkRule: Int = 0,//小程序跳转规则
    var dataTextRule: Int = 0//小程序文字抽取规则
)

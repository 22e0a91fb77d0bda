package com.oplus.gleanerservice.prisavan.business.settings.data

import android.graphics.drawable.Drawable
import androidx.annotation.Keep

//列表的单个item的数据类型
@Keep
data class AutoPrisaVanBean(
    val key: String,
    val icon: Drawable,
    val title: String,
    val summary: String,
    val packageName: String,
    val isInstall: Boolean,
    var check : Boolean,
)

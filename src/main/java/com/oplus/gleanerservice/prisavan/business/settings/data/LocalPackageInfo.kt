package com.oplus.gleanerservice.prisavan.business.settings.data

import android.graphics.drawable.Drawable
import androidx.annotation.Keep

/**
 * 应用信息类
 */
@Keep
data class LocalPackageInfo(
    val label: String?,
    val icon: Drawable,
    val isInstall: Boolean
)

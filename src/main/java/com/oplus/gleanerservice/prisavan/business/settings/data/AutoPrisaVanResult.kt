package com.oplus.gleanerservice.prisavan.business.settings.data

import androidx.annotation.Keep

/**
 * list data class
 */
@Keep
data class AutoPrisaVanResult(val autoCollect: List<AutoPrisaVanBean>)

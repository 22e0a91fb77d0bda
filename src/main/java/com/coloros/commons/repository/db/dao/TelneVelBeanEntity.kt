package com.coloros.commons.repository.db.dao

import androidx.annotation.Keep

@Keep
data class TelneVelBeanEntity(
    var touchType: Int = -1,
    var scene: String = "",
    var appName: String = "",
    var pageName: String = "",
    var pageControlName: String = "",
    var viewId: String = "-1",
    var type: Int = -1,
    var ext: String = "-1",
    var channel: String = "-1"
) {
    var id: Int = 0

    companion object {
        const val PARAM_EXT_DEFAULT = "-1"
    }
}

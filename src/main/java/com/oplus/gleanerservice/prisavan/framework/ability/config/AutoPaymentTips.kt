/*
 * Holds the text strings for auto-payment tips. Each field starts as an empty string, and the
 * companion has one key constant per property.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.config

import androidx.annotation.Keep

@Keep
data class AutoPaymentTips(
    var settingTitle: String = "",
    var settingTitle2: String = "",
    var title: String = "",
    var appTitle: String = "",
    var appSubtitle: String = "",
    var sceneTitle: String = "",
    var sceneSubtitle: String = ""
){
    /**
     * Each key has the same value as its property's name, so KEY_SETTING_TITLE_2 is
     * "settingTitle2".
     */
    companion object{
        const val KEY_TITLE = "title"
        const val KEY_APP_TITLE = "appTitle"
        const val KEY_APP_SUB_TITLE = "appSubtitle"
        const val KEY_SETTING_TITLE = "settingTitle"
        const val KEY_SETTING_TITLE_2 = "settingTitle2"
        const val KEY_SCENE_TITLE = "sceneTitle"
        const val KEY_SCENE_SUB_TITLE = "sceneSubtitle"
    }
}

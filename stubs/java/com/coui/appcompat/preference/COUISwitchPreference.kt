// Stand-in for the vendor UI library's switch row (com.coui.appcompat.preference), which no registry
// serves: androidx's SwitchPreferenceCompat with the library's name.
package com.coui.appcompat.preference

import android.content.Context
import android.util.AttributeSet
import androidx.preference.SwitchPreferenceCompat

open class COUISwitchPreference : SwitchPreferenceCompat {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}

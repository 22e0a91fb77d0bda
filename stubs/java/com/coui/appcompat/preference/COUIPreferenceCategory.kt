// Stand-in for the vendor UI library's preference category (com.coui.appcompat.preference), which no
// registry serves: androidx's PreferenceCategory with the library's name.
package com.coui.appcompat.preference

import android.content.Context
import android.util.AttributeSet
import androidx.preference.PreferenceCategory

open class COUIPreferenceCategory : PreferenceCategory {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}

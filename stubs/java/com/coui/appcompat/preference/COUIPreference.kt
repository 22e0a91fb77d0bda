// Stand-in for the vendor UI library's plain preference row (com.coui.appcompat.preference), which no
// registry serves: an androidx Preference with the library's name.
package com.coui.appcompat.preference

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference

open class COUIPreference : Preference {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}

// Stand-in for the vendor UI library's toolbar (com.coui.appcompat.toolbar), which no registry serves:
// androidx's Toolbar with the library's name, so that it can be the activity's support action bar.
package com.coui.appcompat.toolbar

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.Toolbar

open class COUIToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.toolbarStyle
) : Toolbar(context, attrs, defStyleAttr)

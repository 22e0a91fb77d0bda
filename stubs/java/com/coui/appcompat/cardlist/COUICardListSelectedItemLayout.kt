// Stand-in for the vendor UI library's card list item layout (com.coui.appcompat.cardlist), which no
// registry serves: a LinearLayout that holds the item's views.
package com.coui.appcompat.cardlist

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

open class COUICardListSelectedItemLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr)

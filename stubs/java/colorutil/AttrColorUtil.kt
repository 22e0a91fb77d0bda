// Stand-in for the vendor UI library's AttrColorUtil, which no registry serves: the colour a theme
// attribute gives in a context; a theme that lacks the library's attributes gets them from the theme
// overlay (style COUIThemeOverlay in stubs/res).
package colorutil

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.support.appcompat.R

object AttrColorUtil {

    @JvmStatic
    @ColorInt
    fun getAttrColor(context: Context, @AttrRes attr: Int): Int {
        val value = TypedValue()
        if (!context.theme.resolveAttribute(attr, value, true)) {
            val overlaid = context.resources.newTheme().apply {
                setTo(context.theme)
                applyStyle(R.style.COUIThemeOverlay, true)
            }
            overlaid.resolveAttribute(attr, value, true)
        }
        return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
    }
}

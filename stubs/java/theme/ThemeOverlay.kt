// Stand-in for the vendor UI library's theme overlay, which no registry serves: it lays the library's
// colour attributes (style COUIThemeOverlay in stubs/res) over a context's theme.
package theme

import android.content.Context
import com.support.appcompat.R

class ThemeOverlay private constructor() {

    fun applyTo(context: Context) {
        context.theme.applyStyle(R.style.COUIThemeOverlay, true)
    }

    companion object {
        private val instance = ThemeOverlay()

        @JvmStatic
        fun getInstance() = instance
    }
}

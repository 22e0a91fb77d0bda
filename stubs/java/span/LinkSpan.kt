// Stand-in for the vendor UI library's link span (span.LinkSpan): a ClickableSpan drawn in the theme's
// primary colour (couiColorPrimary), without underline; the subclass handles the click.
package span

import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan
import colorutil.AttrColorUtil
import com.support.appcompat.R

abstract class LinkSpan(private val context: Context) : ClickableSpan() {

    override fun updateDrawState(ds: TextPaint) {
        ds.color = AttrColorUtil.getAttrColor(context, R.attr.couiColorPrimary)
        ds.isUnderlineText = false
    }
}

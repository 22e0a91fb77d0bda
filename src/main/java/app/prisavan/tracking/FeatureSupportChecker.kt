package app.prisavan.tracking

import android.content.Context
import com.coloros.commons.utils.ResourceUtil

object FeatureSupportChecker {

    /** The height of the placeholder that keeps a full-screen page's app bar below the status bar. */
    @JvmStatic
    fun getPlaceHolderHeight(context: Context): Int = ResourceUtil.getStatusBarHeight(context)
}

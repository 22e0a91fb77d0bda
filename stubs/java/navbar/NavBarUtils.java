// Stand-in for the vendor UI library's navigation bar helper (navbar.NavBarUtils): the navigation
// bar's height from Android's own dimension, and whether a dialog sits at the bottom (a phone held
// upright) or in the centre.
package navbar;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

public final class NavBarUtils {
    private NavBarUtils() {
    }

    public static int getNavBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static boolean shouldUseBottomDialog(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                && configuration.smallestScreenWidthDp < 600;
    }
}

// Stand-in for the vendor UI library's dark mode check (darkmode.DarkModeUtil): the night bit of
// the context's Configuration; false without a context.
package darkmode;

import android.content.Context;
import android.content.res.Configuration;

public final class DarkModeUtil {
    private DarkModeUtil() {
    }

    public static boolean isNightMode(Context context) {
        return context != null && (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}

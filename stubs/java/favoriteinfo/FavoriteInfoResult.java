/* Stand-in for the older favorite service's result (favoriteinfo): its bundle holds the page's data
 * list under FavoriteHelper.KEY_DATA_LIST. */
package favoriteinfo;

import android.os.Bundle;

public class FavoriteInfoResult {
    private final Bundle bundle;

    public FavoriteInfoResult(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return bundle;
    }
}

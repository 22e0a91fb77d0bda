/* Stand-in for the AI unit SDK's unit query: asks the AI unit service whether it can run a unit. */
package query;

import android.content.Context;

import com.oplus.aiunit.core.ConfigPackage;
import com.oplus.aiunit.core.UnitHost;
import com.oplus.aiunit.core.data.QueryData;

public final class UnitQuery {
    private UnitQuery() {
    }

    public static QueryData query(Context context, String unitName, ConfigPackage config) {
        return new QueryData(UnitHost.supports(unitName));
    }
}

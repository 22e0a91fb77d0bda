/* Stand-in for the AI unit SDK's support check (imported by the tree from two renamed packages: this
 * is the one class): whether the AI unit service has a unit, or a capability (e.g. 400003, RGB
 * frames). */
package aiunit;

import android.content.Context;

import com.oplus.aiunit.core.UnitHost;

public final class AiUnitSupport {
    private AiUnitSupport() {
    }

    public static boolean isSupported(Context context, String unitName) {
        return UnitHost.supports(unitName);
    }

    public static boolean isSupported(Context context, int capability) {
        return UnitHost.hasCapability(capability);
    }
}

/* Stand-in for the AI unit SDK's ConfigPackage: the configuration a client hands with a query or a
 * detection (its parameters by name). */
package com.oplus.aiunit.core;

import android.os.Bundle;

public class ConfigPackage {
    private final Bundle params = new Bundle();

    public Bundle getParams() {
        return params;
    }
}

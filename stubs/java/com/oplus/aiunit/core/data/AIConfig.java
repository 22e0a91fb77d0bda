/* Stand-in for the AI unit SDK's AIConfig: the configuration a detection reports back (its unit). */
package com.oplus.aiunit.core.data;

public class AIConfig {
    private final String unitName;

    public AIConfig(String unitName) {
        this.unitName = unitName;
    }

    public String getUnitName() {
        return unitName;
    }
}

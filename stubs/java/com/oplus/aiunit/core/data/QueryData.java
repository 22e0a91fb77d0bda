/* Stand-in for the AI unit SDK's QueryData: whether the AI unit service can run a unit. */
package com.oplus.aiunit.core.data;

public class QueryData {
    private final boolean available;

    public QueryData(boolean available) {
        this.available = available;
    }

    public boolean isAvailable() {
        return available;
    }
}

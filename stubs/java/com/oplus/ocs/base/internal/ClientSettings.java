/* Stand-in for the capability-service SDK's client settings: who the client is (package, version)
 * and the scopes it asks for. */
package com.oplus.ocs.base.internal;

import java.util.ArrayList;

public final class ClientSettings {
    private final String packageName;
    private final int versionCode;
    private final ArrayList<String> scopes;

    public ClientSettings(String packageName, int versionCode, ArrayList<String> scopes) {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.scopes = scopes;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public ArrayList<String> getScopes() {
        return scopes;
    }
}

// Stand-in for the device's wrapper of the hidden android.os.ServiceManager (com.oplus.wrapper.os).
// It hands on to Android's ServiceManager (under Robolectric its table of system services; a service
// that the device adds, such as oplus_vrr_service, is not there and gives null).
package com.oplus.wrapper.os;

import android.os.IBinder;

public final class ServiceManager {
    private ServiceManager() {
    }

    public static IBinder getService(String name) {
        return android.os.ServiceManager.getService(name);
    }
}

// Stand-in for the device's system service lookup of older platforms (y9.ServiceLookup). It hands on
// to Android's ServiceManager, as com.oplus.wrapper.os.ServiceManager does.
package y9;

import android.os.IBinder;
import android.os.ServiceManager;

public final class ServiceLookup {
    private ServiceLookup() {
    }

    public static IBinder getService(String name) {
        return ServiceManager.getService(name);
    }
}

package launcher;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Robolectric records the services the app starts and stops but runs none: this shadow keeps the
 * starts and stops (not the binds, which Robolectric also records as starts) for the launcher, which
 * does the host's part with them. A foreground start comes here through startService, as
 * Robolectric's startForegroundService calls it.
 */
@Implements(className = "android.app.ContextImpl")
public class StartedServices extends ShadowContextImpl {
    static final Queue<Intent> STARTS = new ArrayDeque<>();
    static final Queue<Intent> STOPS = new ArrayDeque<>();

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        STARTS.add(new Intent(service));
        return super.startService(service);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent name) {
        STOPS.add(new Intent(name));
        return super.stopService(name);
    }
}

/* Stand-in for the AI unit SDK's service connector: connects a client to the AI unit service. The
 * service (com.oplus.aiunit.core.UnitHost) runs in this process here, so the connection is made at
 * once on the calling thread. */
package connection;

import android.content.Context;

import com.oplus.aiunit.core.UnitHost;

import quatebex.DetectLifecycle;

public final class AiServiceConnector {
    public static final int ERROR_NO_SERVICE = 1;

    private AiServiceConnector() {
    }

    public static void connect(Context context, DetectLifecycle callback) {
        if (UnitHost.isRunning()) {
            callback.onConnected();
        } else {
            callback.onConnectFailed(ERROR_NO_SERVICE);
        }
    }
}

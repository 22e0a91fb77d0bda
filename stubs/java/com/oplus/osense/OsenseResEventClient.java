// Stand-in for the device's resource manager client (com.oplus.osense.OsenseResEventClient), which
// lets the app keep running in the background for a task. Each request is granted at once with a new
// positive id; stopping it cancels it through the same callback.
package com.oplus.osense;

import android.content.Context;
import com.oplus.osense.task.BgRunningCallback;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class OsenseResEventClient {
    public static final int RESULT_OK = 0;

    private static final OsenseResEventClient INSTANCE = new OsenseResEventClient();

    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<Integer, BgRunningCallback> requests = new ConcurrentHashMap<>();

    private OsenseResEventClient() {
    }

    public static OsenseResEventClient getInstance() {
        return INSTANCE;
    }

    public void startBackgroundRunning(Context context, int taskType, BgRunningCallback callback) {
        int requestId = nextId.getAndIncrement();
        requests.put(requestId, callback);
        callback.requestRunningTaskInfo(requestId, RESULT_OK);
    }

    public void stopBackgroundRunning(Context context, int requestId) {
        BgRunningCallback callback = requests.remove(requestId);
        if (callback != null) {
            callback.cancelRunningTaskInfo(requestId, RESULT_OK);
        }
    }
}

// Stand-in for the device's analytics upload client (statistics.StatisticsUploader): it records the
// event as statistics.StatisticsTracker does.
package statistics;

import android.content.Context;
import java.util.Map;

public final class StatisticsUploader {
    private StatisticsUploader() {
    }

    public static void upload(Context context, String appId, String logTag, String eventId, Map<String, String> values) {
        StatisticsTracker.track(context, appId, logTag, eventId, values);
    }
}

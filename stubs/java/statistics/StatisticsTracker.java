// Stand-in for the device's analytics service client (statistics.StatisticsTracker). It sends nothing
// anywhere: it logs each event and records it, in order, where getEvents() reads it back.
package statistics;

import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StatisticsTracker {
    private static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<>());

    private StatisticsTracker() {
    }

    public static void track(Context context, String appId, String logTag, String eventId, Map<String, String> values) {
        Event event = new Event(appId, logTag, eventId, new HashMap<>(values));
        EVENTS.add(event);
        Log.i("StatisticsTracker", event.toString());
    }

    /** The events recorded so far, oldest first. */
    public static List<Event> getEvents() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    public static final class Event {
        public final String appId;
        public final String logTag;
        public final String eventId;
        public final Map<String, String> values;

        Event(String appId, String logTag, String eventId, Map<String, String> values) {
            this.appId = appId;
            this.logTag = logTag;
            this.eventId = eventId;
            this.values = values;
        }

        @Override
        public String toString() {
            return appId + "/" + logTag + "/" + eventId + " " + values;
        }
    }
}

// Stand-in for the device's app switch service client (com.oplus.app.OplusAppSwitchManager). Observers
// hear, from the application's activity lifecycle, when a watched activity is resumed (enter) or
// paused (exit), and when a watched package gets its first resumed activity (enter) or loses its last
// one (exit).
package com.oplus.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OplusAppSwitchManager {
    public interface OnAppSwitchObserver {
        void onActivityEnter(OplusAppEnterInfo info);

        void onActivityExit(OplusAppExitInfo info);

        void onAppEnter(OplusAppEnterInfo info);

        void onAppExit(OplusAppExitInfo info);
    }

    private static final OplusAppSwitchManager INSTANCE = new OplusAppSwitchManager();

    private final Map<OnAppSwitchObserver, Watcher> watchers = new ConcurrentHashMap<>();

    private OplusAppSwitchManager() {
    }

    public static OplusAppSwitchManager getInstance() {
        return INSTANCE;
    }

    public boolean registerAppSwitchObserver(Context context, OnAppSwitchObserver observer, OplusAppSwitchConfig config) {
        if (watchers.containsKey(observer)) {
            return false;
        }
        Application application = (Application) context.getApplicationContext();
        Watcher watcher = new Watcher(application, observer, config);
        watchers.put(observer, watcher);
        application.registerActivityLifecycleCallbacks(watcher);
        return true;
    }

    public boolean unregisterAppSwitchObserver(Context context, OnAppSwitchObserver observer) {
        Watcher watcher = watchers.remove(observer);
        if (watcher == null) {
            return false;
        }
        watcher.application.unregisterActivityLifecycleCallbacks(watcher);
        return true;
    }

    private static final class Watcher implements Application.ActivityLifecycleCallbacks {
        final Application application;
        private final OnAppSwitchObserver observer;
        private final OplusAppSwitchConfig config;
        private final List<Activity> resumed = new ArrayList<>();

        Watcher(Application application, OnAppSwitchObserver observer, OplusAppSwitchConfig config) {
            this.application = application;
            this.observer = observer;
            this.config = config;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            String pkg = activity.getPackageName();
            boolean appEnters = !hasResumed(pkg);
            resumed.add(activity);
            if (config.packages.contains(pkg) && appEnters) {
                observer.onAppEnter(new OplusAppEnterInfo(pkg));
            }
            String name = activity.getComponentName().getClassName();
            if (config.activities.contains(name)) {
                observer.onActivityEnter(new OplusAppEnterInfo(name));
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (!resumed.remove(activity)) {
                return;
            }
            String name = activity.getComponentName().getClassName();
            if (config.activities.contains(name)) {
                observer.onActivityExit(new OplusAppExitInfo(name));
            }
            String pkg = activity.getPackageName();
            if (config.packages.contains(pkg) && !hasResumed(pkg)) {
                observer.onAppExit(new OplusAppExitInfo(pkg));
            }
        }

        private boolean hasResumed(String pkg) {
            for (Activity activity : resumed) {
                if (activity.getPackageName().equals(pkg)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}

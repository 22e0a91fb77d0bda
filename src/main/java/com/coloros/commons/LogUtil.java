package com.coloros.commons;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.provider.Settings;
import android.util.Log;

import com.coloros.commons.compats.SystemPropertyCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * get persist.sys.assert.panic value to judge is or not open logs
 */
public class LogUtil {

    /**
     * switch for the debug and info logs
     */
    public static boolean sDevelopMode = false;

    public static boolean sInitialized = false;

    /**
     * sDevelopMode under the names that callers read; set with it in initDevelopMode (no
     * initializer, so the static block's value stays).
     */
    public static boolean isDebug;
    public static boolean logEnabled;
    public static boolean isDebuggable;

    static {
        // Runs once at class load, so sDevelopMode reflects the properties at that moment; later
        // changes need refreshDevelopMode.
        initDevelopMode();
        Log.i("BriretecServiceLog", "ColorColorLog, sDevelopMode = " + sDevelopMode);
    }

    /**
     * @return boolean sDevelopMode for is or not logs open
     */
    public static boolean isDevelopMode() {
        return sDevelopMode;
    }

    /**
     * refresh sDevelopMode to judge
     */
    public static void refreshDevelopMode() {
        initDevelopMode();
    }

    /**
     * Cuts str into pieces of at most maxLength chars, e.g. 4500 chars with 2000 gives 2000, 2000
     * and 500. maxLength must be positive or start never advances; an empty str gives an empty
     * list.
     */
    public static List<String> splitMessage(String str, int maxLength) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        while (start < str.length()) {
            int end = Math.min(start + maxLength, str.length());
            parts.add(str.substring(start, end));
            start = end;
        }
        return parts;
    }

    /**
     * log debug
     *
     * @param tag tlog tag
     * @param info tlog message
     */
    public static void logDebug(String tag, String info) {
        if (sDevelopMode) {
            Log.d("BriretecServiceLog", tag + ": " + info);
        }
    }

    /**
     * Send a description of the log detail.
     *
     * @param info The message to be logged.
     */
    public static void logError(String info) {
        Log.e("BriretecServiceLog", info);
    }

    /**
     * Send a description of the log detail.
     *
     * @param tag tlog tag
     * @param info tlog message
     */
    public static void logErrorDetail(String tag, String info) {
        Log.e("BriretecServiceLog", tag + ": " + info);
    }

    /**
     * Send a description and a Throwable of the log detail.
     *
     * @param info The message to be logged.
     * @param throwable A Throwable to be logged
     */
    public static void logErrorThrowable(String tag, String info, Throwable throwable) {
        Log.e("BriretecServiceLog", tag + ": " + info, throwable);
    }

    /**
     * getBooleanProperty
     *
     * @param key The property to be get
     * @param def The default property
     * @return property
     */
    public static Boolean getBooleanProperty(String key, Boolean def) {
        Boolean property = false;
        try {

            property = SystemPropertyCompat.getBoolean(key , def);
        } catch (Exception e) {
            LogUtil.logErrorDetail("BriretecServiceLog", "getSystemPropertiesNativeSafe: " + e.getMessage());
        }
        return property;
    }

    /**
     * Send a description of the log detail.
     *
     * @param tag tlog tag
     * @param info tlog message
     */
    public static void logInfo(String tag, String info) {
        if (sDevelopMode) {
            Log.i("BriretecServiceLog", tag + ": " + info);
        }
    }

    /**
     * Send a description of the log detail.
     *
     * @param tag tlog tag
     * @param info tlog message
     */
    public static void logLongInfo(String tag, String subtag, String info) {
        // Logs regardless of sDevelopMode and under the caller's tag, not the shared one.
        List<String> infoParts = splitMessage(info, 2000);
        // An empty info yields zero parts, so neither branch writes anything.
        if (infoParts.size() == 1) {
            Log.i(tag, "secondTAG= " + subtag + ", message= " + info);
        } else {
            // Each part carries its index, e.g. 0 to 2 for a 4500-char message, so the pieces can
            // be put back in order.
            for (int i = 0; i < infoParts.size(); i++) {
                String part = infoParts.get(i);
                Log.i(tag, "secondTAG= " + subtag + ", partIndex= " + i + ", partContent= " + part );
            }
        }
    }

    /* initDevelopMode for log switch*/
    public static void initDevelopMode() {
        // Either property being true enables the debug and info logs.
        sDevelopMode = getBooleanProperty("persist.sys.assert.panic", false)
                || getBooleanProperty("persist.sys.alwayson.enable", false);
        isDebug = sDevelopMode;
        logEnabled = sDevelopMode;
        isDebuggable = sDevelopMode;
    }

    /**
     * Registers a content observer on the log switch setting, so that sDevelopMode
     * is read again from the properties when that setting changes.
     *
     * @param context Application context
     */
    public static void registerLogSwitchObserver(Context context) {
        if (context == null) {
            return;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            Log.d("BriretecServiceLog", "registerLogSwitchObserver: contentResolver is null, return");
            return;
        }
        // The setting is only a trigger: onChange re-reads the two system properties and ignores
        // the setting's value.
        ContentObserver logSwitchObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                refreshDevelopMode();
                Log.w("BriretecServiceLog", "oppoRefreshLogSwitch, sDevelopMode = " + isDevelopMode());
            }
        };
        try {
            // Every call registers another observer, and descendants of the URI also notify.
            contentResolver.registerContentObserver(Settings.System.getUriFor("log_switch_type"),
                    true, logSwitchObserver);
        } catch (Exception e) {
            Log.e("BriretecServiceLog", "registerContentObserver failed," + "Exception is :", e);
        }
    }

    /**
     * Send a description of the log detail.
     *
     * @param tag tlog tag
     * @param info tlog message
     */
    public static void logWarn(String tag, String info) {
        Log.w("BriretecServiceLog", tag + ": " + info);
    }

    /**
     * Send a description and a Throwable of the log detail.
     *
     * @param tag tlog tag
     * @param info The message to be logged.
     * @param e A Throwable to be logged
     */
    public static void logWarnThrowable(String tag, String info, Throwable e) {
        Log.w("BriretecServiceLog" + tag, info, e);
    }

    /** Short forms of logDebug, logInfo, logWarn and logErrorDetail. */
    public static void d(String tag, String info) {
        logDebug(tag, info);
    }

    public static void i(String tag, String info) {
        logInfo(tag, info);
    }

    public static void w(String tag, String info) {
        logWarn(tag, info);
    }

    public static void e(String tag, String info) {
        logErrorDetail(tag, info);
    }
}

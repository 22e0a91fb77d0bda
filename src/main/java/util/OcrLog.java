package util;

import android.util.Log;

/** The OCR client's log, under one tag prefix. */
public final class OcrLog {
    private static final String PREFIX = "Ocr.";

    private OcrLog() {
    }

    public static void debug(String tag, String msg) {
        Log.d(PREFIX + tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(PREFIX + tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(PREFIX + tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(PREFIX + tag, String.valueOf(msg));
    }

    public static void exception(String tag, String msg, Throwable e) {
        Log.e(PREFIX + tag, msg, e);
    }
}

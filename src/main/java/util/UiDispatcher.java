package util;

import android.os.Handler;
import android.os.Looper;

/** Hands work from binder threads to the main thread. */
public final class UiDispatcher {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private UiDispatcher() {
    }

    public static void post(Runnable runnable) {
        HANDLER.post(runnable);
    }
}

/*
 * Takes full-display screenshots through one shared manager that is created lazily. captureScreen
 * keeps captures at least 120 ms apart and reads the default display's real size and rotation. It
 * then asks the surface-control screenshot call for that whole area. If that call throws an
 * Exception, it falls back to ScreenCapture.capture with the same size. mLastCaptureTime is the
 * one piece of state that carries over between calls.
 */
package com.coloros.commons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.Display;
import android.view.WindowManager;

import com.coloros.commons.compats.OplusSurfaceControlNativeCompat;

import screenshot.ScreenCapture;
import screenshot.ScreenShotHelper;

/**
 * screenshot
 *
 */
public class ScreenShotManager {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    public static volatile ScreenShotManager instance;

    public ScreenShotHelper mHelper;

    private long mLastCaptureTime;

    /**
     * @return instance object
     */
    public static ScreenShotManager getInstance() {
        // Checked again inside the lock so two threads racing past the first test still create
        // only one manager.
        if (instance == null) {
            synchronized (ScreenShotManager.class) {
                if (instance == null) {
                    instance = new ScreenShotManager();
                }
            }
        }
        return instance;
    }

    /**
     * capture
     *
     * @return bitmap
     */
    public final Bitmap captureScreen() {
        long currentTimeMillis = System.currentTimeMillis();
        // If the last capture was 50 ms ago, diff is 70 and the thread sleeps 70 ms. If it was 200
        // ms ago, diff is -80 and there is no sleep. Math.abs makes a stored time that lies in the
        // future count by its distance too.
        long diff = 120L - Math.abs(currentTimeMillis - mLastCaptureTime);
        LogUtil.logDebug("NodeScreenShotManager", "diff = " + diff);
        if (diff > 0) {
            try {
                // An interrupt ends the wait early and the capture goes ahead.
                Thread.sleep(diff);
            } catch (InterruptedException e) {
            }
        }
        // Stamped after the wait, so the next call's spacing is measured from this capture.
        mLastCaptureTime = System.currentTimeMillis();
        long startTime = SystemClock.uptimeMillis();

        WindowManager wm = (WindowManager) BaseApplication.getCurrentContext().
                getSystemService(Context.WINDOW_SERVICE);
        // If there is no WindowManager, size and rotation stay 0, so the crop rectangle is empty.
        int displayWidth = 0;
        int displayHeight = 0;
        int rotation = 0;
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point displaySize = new Point();
            display.getRealSize(displaySize);
            displayHeight = displaySize.y;
            displayWidth = displaySize.x;
            rotation = display.getRotation();
        }
        LogUtil.logDebug("NodeScreenShotManager", "displayHeight: " + displayHeight + ", displayWidth" + displayWidth);
        Rect sourceCrop = new Rect();
        sourceCrop.set(0, 0, displayWidth, displayHeight);
        Bitmap bitmap = null;
        try {
            bitmap = OplusSurfaceControlNativeCompat.screenshot(sourceCrop, displayWidth, displayHeight, -1, rotation, null);
        } catch (Exception e) {
            LogUtil.logErrorDetail("NodeScreenShotManager", String.valueOf(e));
            // Only Exceptions reach the fallback here; captureFallback itself catches any
            // Throwable and then returns null.
            bitmap = captureFallback(displayWidth, displayHeight);
        }
        if (bitmap == null) {
            return null;
        }
        long costTime = SystemClock.uptimeMillis() - startTime;
        LogUtil.logDebug("screenshot", "startScreenshot costs time: " + costTime);

        return bitmap;
    }

    /**
     * takeScreenshot
     *
     * @return bitmap
     */
    public Bitmap takeScreenshot() {
        Bitmap result = captureScreen();
        return result;
    }

    public final Bitmap captureFallback(int width, int height) {
        try {
            return ScreenCapture.capture(width, height);
        } catch (Throwable e) {
            LogUtil.logErrorDetail("NodeScreenShotManager", "get screenshot error from OplusSurfaceControl" + e);
        }
        return null;
    }

    public final void initHelper() {
        mHelper = new ScreenShotHelper();
    }

    public ScreenShotManager() {
        initHelper();
    }
}

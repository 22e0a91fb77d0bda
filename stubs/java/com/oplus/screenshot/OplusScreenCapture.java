// Stand-in for the device's screen capture service (com.oplus.screenshot.OplusScreenCapture). The
// screen is what Android can draw of the windows this process shows (see android.view.OplusWindowManager),
// bottom to top, each at its frame on a bitmap of the display's size; excluded layers are left out, and
// a window with FLAG_SECURE stays black and marks the buffer as holding secure layers.
package com.oplus.screenshot;

import android.app.ActivityThread;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Display;
import android.view.OplusWindowManager;
import android.view.SurfaceControl;
import android.view.View;
import android.view.WindowManager;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OplusScreenCapture {
    private static final OplusScreenCapture INSTANCE = new OplusScreenCapture();

    private OplusScreenCapture() {
    }

    public static OplusScreenCapture getInstance() {
        return INSTANCE;
    }

    public ScreenshotHardwareBuffer captureDisplay(DisplayCaptureArgs args) {
        Rect screen = ActivityThread.currentApplication().getSystemService(WindowManager.class)
                .getMaximumWindowMetrics().getBounds();
        List<View> windows = OplusWindowManager.windowViews(true);
        Collections.reverse(windows);
        windows.removeIf(window -> displayIdOf(window) != args.displayId
                || excluded(args.excludeLayers, OplusWindowManager.surfaceOf(window)));
        ScreenshotHardwareBuffer buffer = draw(windows, screen, Bitmap.Config.ARGB_8888);
        Rect crop = new Rect(screen);
        if (args.sourceCrop != null && !args.sourceCrop.isEmpty() && !crop.intersect(args.sourceCrop)) {
            return null;
        }
        buffer.bitmap = cropAndScale(buffer.bitmap, crop, args.width, args.height);
        return buffer;
    }

    /** The layer's window alone, cropped in its own coordinates and scaled by the frame scale. */
    public ScreenshotHardwareBuffer captureLayers(LayerCaptureArgs args) {
        for (View window : OplusWindowManager.windowViews(true)) {
            if (args.layer == null || OplusWindowManager.surfaceOf(window) != args.layer
                    || excluded(args.excludeLayers, args.layer)) {
                continue;
            }
            Rect frame = OplusWindowManager.frameOf(window);
            Bitmap.Config config = args.pixelFormat == PixelFormat.RGB_565
                    ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
            ScreenshotHardwareBuffer buffer = draw(Collections.singletonList(window), frame, config);
            Rect crop = new Rect(0, 0, frame.width(), frame.height());
            if (args.sourceCrop != null && !args.sourceCrop.isEmpty() && !crop.intersect(args.sourceCrop)) {
                return null;
            }
            buffer.bitmap = cropAndScale(buffer.bitmap, crop,
                    Math.round(crop.width() * args.frameScale), Math.round(crop.height() * args.frameScale));
            return buffer;
        }
        return null;
    }

    /** Draws the windows, bottom first, on a bitmap covering area (in screen coordinates). */
    private static ScreenshotHardwareBuffer draw(List<View> windows, Rect area, Bitmap.Config config) {
        ScreenshotHardwareBuffer buffer = new ScreenshotHardwareBuffer();
        buffer.bitmap = Bitmap.createBitmap(area.width(), area.height(), config);
        Canvas canvas = new Canvas(buffer.bitmap);
        for (View window : windows) {
            if ((OplusWindowManager.paramsOf(window).flags & WindowManager.LayoutParams.FLAG_SECURE) != 0) {
                buffer.secure = true;
                continue;
            }
            Rect frame = OplusWindowManager.frameOf(window);
            int saved = canvas.save();
            canvas.translate(frame.left - area.left, frame.top - area.top);
            window.draw(canvas);
            canvas.restoreToCount(saved);
        }
        return buffer;
    }

    private static Bitmap cropAndScale(Bitmap bitmap, Rect crop, int width, int height) {
        Bitmap cropped = crop.width() == bitmap.getWidth() && crop.height() == bitmap.getHeight()
                ? bitmap : Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
        if (width <= 0 || height <= 0 || (width == cropped.getWidth() && height == cropped.getHeight())) {
            return cropped;
        }
        return Bitmap.createScaledBitmap(cropped, width, height, true);
    }

    private static boolean excluded(SurfaceControl[] layers, SurfaceControl surface) {
        return layers != null && surface != null && Arrays.asList(layers).contains(surface);
    }

    private static int displayIdOf(View window) {
        Display display = window.getDisplay();
        return display != null ? display.getDisplayId() : Display.DEFAULT_DISPLAY;
    }

    public static class DisplayCaptureArgs {
        final int displayId;
        Rect sourceCrop;
        int width;
        int height;
        SurfaceControl[] excludeLayers;

        DisplayCaptureArgs(int displayId) {
            this.displayId = displayId;
        }

        public static class Builder {
            private final DisplayCaptureArgs args;

            public Builder(int displayId) {
                args = new DisplayCaptureArgs(displayId);
            }

            public Builder setSourceCrop(Rect sourceCrop) {
                args.sourceCrop = sourceCrop;
                return this;
            }

            public Builder setSize(int width, int height) {
                args.width = width;
                args.height = height;
                return this;
            }

            public Builder setExcludeLayers(SurfaceControl[] layers) {
                args.excludeLayers = layers;
                return this;
            }

            public DisplayCaptureArgs build() {
                return args;
            }
        }
    }

    public static class LayerCaptureArgs {
        final SurfaceControl layer;
        Rect sourceCrop;
        float frameScale = 1f;
        int pixelFormat = PixelFormat.RGBA_8888;
        SurfaceControl[] excludeLayers;

        LayerCaptureArgs(SurfaceControl layer) {
            this.layer = layer;
        }

        public static class Builder {
            private final LayerCaptureArgs args;

            public Builder(SurfaceControl layer) {
                args = new LayerCaptureArgs(layer);
            }

            public Builder setSourceCrop(Rect sourceCrop) {
                args.sourceCrop = sourceCrop;
                return this;
            }

            public Builder setFrameScale(float frameScale) {
                args.frameScale = frameScale;
                return this;
            }

            public Builder setPixelFormat(int pixelFormat) {
                args.pixelFormat = pixelFormat;
                return this;
            }

            public Builder setExcludeLayers(SurfaceControl[] layers) {
                args.excludeLayers = layers;
                return this;
            }

            public LayerCaptureArgs build() {
                return args;
            }
        }
    }

    public static class ScreenshotHardwareBuffer {
        Bitmap bitmap;
        boolean secure;

        public Bitmap asBitmap() {
            return bitmap;
        }

        public boolean containsSecureLayers() {
            return secure;
        }
    }
}

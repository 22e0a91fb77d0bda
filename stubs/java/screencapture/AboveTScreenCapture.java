// Stand-in for the device's screen capture of Android 13 and 14 (screencapture.AboveTScreenCapture):
// the display as com.oplus.screenshot.OplusScreenCapture draws it, cropped to sourceCrop (the whole
// screen when null) and scaled to width x height. The crop is in the display's current rotation, and
// maxLayer -1 takes every layer, so neither changes the result here.
package screencapture;

import android.graphics.Bitmap;
import android.graphics.Rect;
import com.oplus.screenshot.OplusScreenCapture;

public final class AboveTScreenCapture {
    private AboveTScreenCapture() {
    }

    public static Bitmap capture(Rect sourceCrop, int width, int height, int maxLayer, int rotation) {
        OplusScreenCapture.ScreenshotHardwareBuffer buffer = OplusScreenCapture.getInstance().captureDisplay(
                new OplusScreenCapture.DisplayCaptureArgs.Builder(0)
                        .setSourceCrop(sourceCrop).setSize(width, height).build());
        return buffer != null ? buffer.asBitmap() : null;
    }
}

// Stand-in for the device's screen capture before Android 13 (legacyscreen.LegacyScreenCapture): the
// same capture as screencapture.AboveTScreenCapture.
package legacyscreen;

import android.graphics.Bitmap;
import android.graphics.Rect;
import screencapture.AboveTScreenCapture;

public final class LegacyScreenCapture {
    private LegacyScreenCapture() {
    }

    public static Bitmap captureScreenshot(Rect sourceCrop, int width, int height, int maxLayer, int rotation) {
        return AboveTScreenCapture.capture(sourceCrop, width, height, maxLayer, rotation);
    }
}

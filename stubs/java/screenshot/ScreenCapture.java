// Stand-in for the device's fallback screen capture (screenshot.ScreenCapture): the whole display as
// com.oplus.screenshot.OplusScreenCapture draws it, scaled to width x height.
package screenshot;

import android.graphics.Bitmap;
import screencapture.AboveTScreenCapture;

public final class ScreenCapture {
    private ScreenCapture() {
    }

    public static Bitmap capture(int width, int height) {
        return AboveTScreenCapture.capture(null, width, height, -1, 0);
    }
}

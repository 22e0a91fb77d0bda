// Stand-in for the device's windowing mode constants (windowing.WindowingModes): Android's own for
// full screen and pinned (the pop-up over other windows), and the zoom and flexible (floating)
// modes of the window stand-ins in com.oplus.zoomwindow and com.oplus.flexiblewindow.
package windowing;

import android.app.WindowConfiguration;

import com.oplus.flexiblewindow.FlexibleWindowManager;
import com.oplus.zoomwindow.OplusZoomWindowManager;

public final class WindowingModes {
    public static final int WINDOWING_MODE_FULLSCREEN = WindowConfiguration.WINDOWING_MODE_FULLSCREEN;
    public static final int POPUP = WindowConfiguration.WINDOWING_MODE_PINNED;
    public static final int ZOOM = OplusZoomWindowManager.WINDOWING_MODE_ZOOM;
    public static final int FLOATING = FlexibleWindowManager.WINDOWING_MODE_FLEXIBLE;

    private WindowingModes() {
    }
}

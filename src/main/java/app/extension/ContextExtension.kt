package app.extension

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.WindowManager

// Activities are returned as they are; any other context gets an overlay window context on the default display.
fun Context.toWindowContext(): Context {
    return if (this is Activity) {
        this
    } else {
        // The !! throws if DisplayManager is unavailable; createWindowContext needs API 30 or
        // newer.
        createDisplayContext(getSystemService(DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY))
            .createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null)
    }
}

// Stand-in for the device's screenshot helper (screenshot.ScreenShotHelper). The app only creates one
// and keeps it; it calls none of its members.
package screenshot;

public class ScreenShotHelper {
    public ScreenShotHelper() {
    }
}

/* Stand-in for the AI unit SDK's compat hook: when enabled, install() routes the SDK's OCR calls to
 * the older OCR service. Off unless a caller enables it. */
package compat;

public final class CompatHook {
    public static boolean enabled = false;
    private static boolean installed = false;

    private CompatHook() {
    }

    public static synchronized void install() {
        installed = true;
    }

    public static synchronized boolean isInstalled() {
        return installed;
    }
}

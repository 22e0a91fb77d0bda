/*
 * Returns fixed package and binder name strings, typed as Object, so callers must cast them to
 * String.
 */
package app.prinodor;

public class PrinodorServiceNames {
    public static Object getAppPlatformPackage() {
        return "com.heytap.appplatform";
    }

    public static Object getPrinodorBinderName() {
        return "com.heytap.prinodor.binder";
    }

    public static Object getPrinodorExtBinderName() {
        return "com.heytap.prinodor.ext_binder";
    }
}

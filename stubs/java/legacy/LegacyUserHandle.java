// Stand-in for the device's pre-Android-13 UserHandle wrapper (legacy.LegacyUserHandle). It hands on
// to Android's UserHandle.
package legacy;

import android.os.UserHandle;

public final class LegacyUserHandle {
    /** The device owner's user. */
    public static final UserHandle OWNER = UserHandle.SYSTEM;

    private LegacyUserHandle() {
    }

    public static int getIdentifier(UserHandle userHandle) {
        return userHandle.getIdentifier();
    }

    public static int myUserId() {
        return UserHandle.myUserId();
    }
}

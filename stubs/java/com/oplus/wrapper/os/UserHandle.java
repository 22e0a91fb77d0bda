// Stand-in for the device's wrapper of android.os.UserHandle's hidden members (com.oplus.wrapper.os).
// It hands on to Android's UserHandle.
package com.oplus.wrapper.os;

public final class UserHandle {
    /** The device owner's user. */
    public static final android.os.UserHandle OWNER = android.os.UserHandle.SYSTEM;

    private final android.os.UserHandle userHandle;

    public UserHandle(android.os.UserHandle userHandle) {
        this.userHandle = userHandle;
    }

    public int getIdentifier() {
        return userHandle.getIdentifier();
    }

    public static int myUserId() {
        return android.os.UserHandle.myUserId();
    }
}

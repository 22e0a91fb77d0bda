package app.descriptor;

import ai.c_2;

public final class PlatformDependentNames {
    /**
     * Built once and shared, so every filter call compares against this same instance.
     */
    public static final c_2 platformDependentFqName = new c_2("kotlin.internal.PlatformDependent");

    public static final c_2 getPlatformDependentFqName() {
        return platformDependentFqName;
    }
}

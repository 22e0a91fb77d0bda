/*
 * Holds one FqName for kotlin.internal.PlatformDependent, built once and shared, which
 * NonPlatformDependentFilter matches annotations against.
 */
package app.descriptor;

import kotlin.reflect.jvm.internal.impl.name.FqName;

public final class PlatformDependentNames {
    public static final FqName platformDependentFqName = new FqName("kotlin.internal.PlatformDependent");

    public static final FqName getPlatformDependentFqName() {
        return platformDependentFqName;
    }
}

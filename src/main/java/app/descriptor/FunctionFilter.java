/*
 * Decides whether a function of a class is kept. AllowAllFilter keeps every function.
 * NonPlatformDependentFilter drops functions that carry the annotation named by
 * PlatformDependentNames.
 */
package app.descriptor;

import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor;

public interface FunctionFilter {
    /**
     * Returns true to keep the function and false to drop it.
     */
    boolean accept(ClassDescriptor classDescriptor, SimpleFunctionDescriptor functionDescriptor);

    final class AllowAllFilter implements FunctionFilter {

        public static final AllowAllFilter INSTANCE = new AllowAllFilter();

        @Override
        public boolean accept(ClassDescriptor classDescriptor, SimpleFunctionDescriptor functionDescriptor) {
            // Null arguments are still rejected, even though the result is always true.
            Intrinsics.checkNotNullParameter(classDescriptor, "classDescriptor");
            Intrinsics.checkNotNullParameter(functionDescriptor, "functionDescriptor");
            return true;
        }
    }

    /**
     * Keeps a function unless functionDescriptor.getAnnotations().hasAnnotation(...) holds for the
     * kotlin.internal.PlatformDependent name.
     */
    final class NonPlatformDependentFilter implements FunctionFilter {

        public static final NonPlatformDependentFilter INSTANCE = new NonPlatformDependentFilter();

        @Override
        public boolean accept(ClassDescriptor classDescriptor, SimpleFunctionDescriptor functionDescriptor) {
            Intrinsics.checkNotNullParameter(classDescriptor, "classDescriptor");
            Intrinsics.checkNotNullParameter(functionDescriptor, "functionDescriptor");
            // The class descriptor is checked for null but does not affect the decision. Only the
            // function's own annotations are read.
            return !functionDescriptor.getAnnotations().hasAnnotation(PlatformDependentNames.getPlatformDependentFqName());
        }
    }
}

package app.descriptor;

import bh.e_2;
import bh.z0_2;

import lg.m_2;

/**
 * Decides, for each class, whether a function descriptor is kept.
 */
public interface FunctionFilter {
    boolean accept(e_2 classDescriptor, z0_2 functionDescriptor);

    /**
     * Shared instance that keeps every function.
     */
    final class AllowAllFilter implements FunctionFilter {

        public static final AllowAllFilter INSTANCE = new AllowAllFilter();

        @Override
        public boolean accept(e_2 classDescriptor, z0_2 functionDescriptor) {
            m_2.f(classDescriptor, "classDescriptor");
            m_2.f(functionDescriptor, "functionDescriptor");
            return true;
        }
    }

    /**
     * Keeps a function unless functionDescriptor.n().e(...) holds for the
     * kotlin.internal.PlatformDependent name.
     */
    final class NonPlatformDependentFilter implements FunctionFilter {

        public static final NonPlatformDependentFilter INSTANCE = new NonPlatformDependentFilter();

        @Override
        public boolean accept(e_2 classDescriptor, z0_2 functionDescriptor) {
            m_2.f(classDescriptor, "classDescriptor");
            m_2.f(functionDescriptor, "functionDescriptor");
            return !functionDescriptor.n().e(PlatformDependentNames.getPlatformDependentFqName());
        }
    }
}

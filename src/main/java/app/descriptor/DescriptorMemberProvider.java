package app.descriptor;

import ai.f_2;

import bh.d_2;
import bh.e_2;
import bh.z0_2;

import java.util.Collection;

import lg.m_2;

import si.g0_2;

import wf.o_2;

/**
 * Gives extra members for a class descriptor: constructors, functions by name, nested classifiers
 * and function names.
 */
public interface DescriptorMemberProvider {
    Collection<g0_2> getConstructors(e_2 classDescriptor);

    Collection<z0_2> getFunctions(f_2 name, e_2 classDescriptor);

    Collection<d_2> getNestedClassifiers(e_2 classDescriptor);

    Collection<f_2> getFunctionNames(e_2 classDescriptor);

    /**
     * Single shared instance. Each method passes its arguments to m_2.f and returns o_2.k().
     */
    final class EmptyMemberProvider implements DescriptorMemberProvider {

        public static final EmptyMemberProvider INSTANCE = new EmptyMemberProvider();

        @Override
        public Collection<g0_2> getConstructors(e_2 classDescriptor) {
            m_2.f(classDescriptor, "classDescriptor");
            return o_2.k();
        }

        @Override
        public Collection<z0_2> getFunctions(f_2 name, e_2 classDescriptor) {
            m_2.f(name, "name");
            m_2.f(classDescriptor, "classDescriptor");
            return o_2.k();
        }

        @Override
        public Collection<d_2> getNestedClassifiers(e_2 classDescriptor) {
            m_2.f(classDescriptor, "classDescriptor");
            return o_2.k();
        }

        @Override
        public Collection<f_2> getFunctionNames(e_2 classDescriptor) {
            m_2.f(classDescriptor, "classDescriptor");
            return o_2.k();
        }
    }
}

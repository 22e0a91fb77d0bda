package app.descriptor;

import ai.b_2;
import ai.c_2;
import ai.f_2;

import bh.e_2;

import java.util.Collection;

/**
 * Looks up classes by fully qualified name or by class id, and checks whether a given name is a
 * function there.
 */
public interface ClassResolver {
    boolean hasFunctionNamed(c_2 fqName, f_2 name);

    Collection<e_2> resolveClasses(c_2 fqName);

    e_2 resolveClass(b_2 classId);
}

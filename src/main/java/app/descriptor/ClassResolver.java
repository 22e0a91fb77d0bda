/*
 * Looks up class descriptors by fully qualified name or by class id, and tells whether a fully
 * qualified name has a function with a given name.
 */
package app.descriptor;

import java.util.Collection;

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;
import kotlin.reflect.jvm.internal.impl.name.ClassId;
import kotlin.reflect.jvm.internal.impl.name.FqName;
import kotlin.reflect.jvm.internal.impl.name.Name;

public interface ClassResolver {
    boolean hasFunctionNamed(FqName fqName, Name name);

    Collection<ClassDescriptor> resolveClasses(FqName fqName);

    ClassDescriptor resolveClass(ClassId classId);
}

/*
 * Supplies a class descriptor's members by kind: constructors, functions with a given name, nested
 * classifiers and function names. EmptyMemberProvider is a stateless implementation that returns
 * no members.
 */
package app.descriptor;

import java.util.Collection;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.jvm.internal.impl.descriptors.ClassConstructorDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor;
import kotlin.reflect.jvm.internal.impl.name.Name;
import kotlin.reflect.jvm.internal.impl.types.KotlinType;

public interface DescriptorMemberProvider {
    Collection<KotlinType> getConstructors(ClassDescriptor classDescriptor);

    /**
     * Returns only the functions of the class that carry the given name. getFunctionNames lists
     * the names that can be passed here.
     */
    Collection<SimpleFunctionDescriptor> getFunctions(Name name, ClassDescriptor classDescriptor);

    Collection<ClassConstructorDescriptor> getNestedClassifiers(ClassDescriptor classDescriptor);

    Collection<Name> getFunctionNames(ClassDescriptor classDescriptor);

    /**
     * Single shared instance. Each method passes its arguments to
     * Intrinsics.checkNotNullParameter and returns CollectionsKt.emptyList().
     */
    final class EmptyMemberProvider implements DescriptorMemberProvider {

        /**
         * The class holds no state, so this one shared instance serves every caller. Every result
         * is a fresh call to CollectionsKt.emptyList(), so callers get an empty collection and
         * never null, whatever class they ask about.
         */
        public static final EmptyMemberProvider INSTANCE = new EmptyMemberProvider();

        @Override
        public Collection<KotlinType> getConstructors(ClassDescriptor classDescriptor) {
            Intrinsics.checkNotNullParameter(classDescriptor, "classDescriptor");
            return CollectionsKt.emptyList();
        }

        @Override
        public Collection<SimpleFunctionDescriptor> getFunctions(Name name, ClassDescriptor classDescriptor) {
            Intrinsics.checkNotNullParameter(name, "name");
            Intrinsics.checkNotNullParameter(classDescriptor, "classDescriptor");
            return CollectionsKt.emptyList();
        }

        @Override
        public Collection<ClassConstructorDescriptor> getNestedClassifiers(ClassDescriptor classDescriptor) {
            Intrinsics.checkNotNullParameter(classDescriptor, "classDescriptor");
            return CollectionsKt.emptyList();
        }

        @Override
        public Collection<Name> getFunctionNames(ClassDescriptor classDescriptor) {
            Intrinsics.checkNotNullParameter(classDescriptor, "classDescriptor");
            return CollectionsKt.emptyList();
        }
    }
}

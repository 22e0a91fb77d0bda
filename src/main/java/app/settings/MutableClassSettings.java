/*
 * Defines a mutable settings object with boolean flags, a set of class names and renderer
 * policies. SettingsFlagChecks derives two booleans from the annotation-argument policy that
 * getOptions returns.
 */
package app.settings;

import kotlin.reflect.jvm.internal.impl.name.FqName;
import kotlin.reflect.jvm.internal.impl.renderer.AnnotationArgumentsRenderingPolicy;
import kotlin.reflect.jvm.internal.impl.renderer.ClassifierNamePolicy;
import kotlin.reflect.jvm.internal.impl.renderer.DescriptorRendererModifier;
import kotlin.reflect.jvm.internal.impl.renderer.ParameterNameRenderingPolicy;
import kotlin.reflect.jvm.internal.impl.renderer.RenderingFormat;

import java.util.Set;

public interface MutableClassSettings {

    boolean isEnabled();
    boolean isInitialized();


    /**
     * getClassIds is the matching read for this set.
     */
    void setClassIds(Set<FqName> classIds);

    /**
     * The wildcard type lets a set of any DescriptorRendererModifier subtype be passed.
     */
    void setTargets(Set<? extends DescriptorRendererModifier> targets);
    void setHandler(ClassifierNamePolicy settingsHandler);
    void setReporter(RenderingFormat settingsReporter);

    void setPolicy(ParameterNameRenderingPolicy settingsPolicy);
    void setCacheEnabled(boolean cacheEnabled);
    void setSkipChecks(boolean skipChecks);
    void setSkipInline(boolean skipInline);
    void setVerbose(boolean verbose);
    void setStrict(boolean strict);
    void setAllowCompiled(boolean allowCompiled);
    void setReportErrors(boolean reportErrors);

    /**
     * SettingsFlagChecks calls methods on this result directly, so it must not be null when either
     * check runs.
     */
    AnnotationArgumentsRenderingPolicy getOptions();
    Set<FqName> getClassIds();

    /**
     * Both checks call getOptions() on each call, so they reflect the current options;
     * isExtensible reads getIncludeAnnotationArguments() and isSealed
     * getIncludeEmptyAnnotationArguments().
     */
    public final class SettingsFlagChecks {
        /**
         * The result changes whenever getOptions starts returning a different policy. Nothing is
         * cached between calls.
         */
        public static boolean isExtensible(
                MutableClassSettings mutableClassSettings) {
            return mutableClassSettings.getOptions().getIncludeAnnotationArguments();
        }

        /**
         * Reads a different field of the same policy object that isExtensible reads.
         */
        public static boolean isSealed(
                MutableClassSettings mutableClassSettings) {
            return mutableClassSettings.getOptions().getIncludeEmptyAnnotationArguments();
        }
    }
}

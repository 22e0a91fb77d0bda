/*
 * Reads and rewrites the secure setting that lists enabled accessibility services as one string of
 * flattened component names joined by ':'. getEnabledServices parses that string into a set.
 * applyServiceState reads the set, adds or removes one component, joins the set back with ':' and
 * writes it to the setting. setServiceEnabled calls applyServiceState and logs any exception
 * instead of passing it on.
 */
package app.accessibility;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArraySet;

import com.coloros.commons.LogUtil;
import com.coloros.commons.SettingsUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AccessibilityServiceUtils {
    /**
     * Returns an empty, immutable set when the setting is null. Otherwise the string is split on
     * ':', and any piece that ComponentName.unflattenFromString cannot parse (it returns null) is
     * skipped. Repeated names collapse into one HashSet entry, so "com.a/.S:com.a/.S:com.b/.T"
     * yields two components.
     */
    public static Set<ComponentName> getEnabledServices(Context context) {
        final String enabledServicesSetting = SettingsUtils.getSecureString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledServicesSetting == null) {
            return Collections.emptySet();
        }

        final Set<ComponentName> enabledServices = new HashSet<>();
        final TextUtils.SimpleStringSplitter colonSplitter =
                new TextUtils.SimpleStringSplitter(':');
        colonSplitter.setString(enabledServicesSetting);

        while (colonSplitter.hasNext()) {
            final String componentNameString = colonSplitter.next();
            final ComponentName enabledService = ComponentName.unflattenFromString(
                    componentNameString);
            if (enabledService != null) {
                enabledServices.add(enabledService);
            }
        }
        return enabledServices;
    }

    /**
     * Always passes type 0. Any exception thrown while reading or writing the setting is caught
     * and logged, so callers never see a failure and get no result.
     */
    public static void setServiceEnabled(Context context, ComponentName toggledService, boolean enabled) {
        try {
            applyServiceState(context, toggledService, enabled, 0);
        } catch (Exception e) {
            LogUtil.logErrorDetail("ColorAccessibilityUtils", "setAccessibilityServiceState exception: " + e.getMessage());
        }
    }

    /**
     * The steps run in a fixed order: read the current set, change it, serialize it, then write it
     * back. The type argument does not affect any step.
     */
    public static void applyServiceState(Context context, ComponentName toggledService,
                                          boolean enabled, int type) {
        Set<ComponentName> enabledServices = getEnabledServices(context);

        // The set read from the setting may be immutable when empty.
        if (enabledServices.isEmpty()) {
            enabledServices = new ArraySet(1);
        }
        LogUtil.logWarn("ColorAccessibilityUtils", "setAccessibilityServiceState,enabled:" + enabled);

        LogUtil.logWarn("ColorAccessibilityUtils", "setAccessibilityServiceState,toggledService:" + toggledService);
        // Update the enabled services set.
        if (enabled && !enabledServices.contains(toggledService)) {
            enabledServices.add(toggledService);
        }
        if (!enabled && enabledServices.contains(toggledService)) {
            enabledServices.remove(toggledService);
        }

        // Update the enabled services setting.
        StringBuilder enabledServicesBuilder = new StringBuilder();
        // The output order follows the set's iteration order, so the written string may list
        // services in a different order than the setting held before.
        for (ComponentName enabledService : enabledServices) {
            enabledServicesBuilder.append(enabledService.flattenToString());
            enabledServicesBuilder.append(':');
        }
        // Delete the last ':'.
        final int enabledServicesBuilderLength = enabledServicesBuilder.length();
        // The set is empty when the last service is disabled, and then nothing is appended. The
        // guard keeps deleteCharAt from getting -1, and an empty string is written. For {A, B} the
        // builder holds "A:B:" and becomes "A:B".
        if (enabledServicesBuilderLength > 0) {
            enabledServicesBuilder.deleteCharAt(enabledServicesBuilderLength - 1);
        }

        LogUtil.logInfo("ColorAccessibilityUtils", "setAccessibilityServiceState,enabledServicesBuilder:" + enabledServicesBuilder);
        // Update the enabled services setting.
        boolean result = SettingsUtils.putSecureString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                enabledServicesBuilder.toString());

        LogUtil.logDebug("ColorAccessibilityUtils", "setAccessibilityServiceState: set accessibility service result : " + result);
    }
}

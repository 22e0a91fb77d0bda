package app.settings;

import ai.c_2;

import app.settings.a_2;
import app.settings.b_2;
import app.settings.e_2;
import app.settings.k_2;
import app.settings.m_2;

import java.util.Set;

/**
 * Writable class settings: class ids, targets, handler, reporter, policy, and a set of boolean
 * switches.
 */
public interface MutableClassSettings {

    boolean isEnabled();
    boolean isInitialized();


    void setClassIds(Set<c_2> set);

    void setTargets(Set<? extends e_2> set);
    void setHandler(b_2 settingsHandler);
    void setReporter(m_2 settingsReporter);

    void setPolicy(k_2 settingsPolicy);
    void setCacheEnabled(boolean z);
    void setSkipChecks(boolean z);
    void setSkipInline(boolean z);
    void setVerbose(boolean z);
    void setStrict(boolean z);
    void setAllowCompiled(boolean z);
    void setReportErrors(boolean z);

    a_2 getOptions();
    Set<c_2> getClassIds();

    /**
     * Both checks call getOptions() on each call, so they reflect the current options;
     * isExtensible reads b() and isSealed reads c().
     */
    public final class SettingsFlagChecks {
        public static boolean isExtensible(
                MutableClassSettings mutableClassSettings) {
            return mutableClassSettings.getOptions().b();
        }

        public static boolean isSealed(
                MutableClassSettings mutableClassSettings) {
            return mutableClassSettings.getOptions().c();
        }
    }
}

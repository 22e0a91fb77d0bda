// Stand-in for the settings tile library's switch controller (switches.SwitchController): one switch
// that system settings shows for the app, addressed by its key, through
// com.oplus.settingstilelib.application.SwitchesProvider.
package switches;

public abstract class SwitchController {
    /** The key that settings addresses the switch by. */
    public abstract String getSwitchKey();

    public abstract boolean isChecked();

    /** Sets the switch; false when it could not be set. */
    public abstract boolean onCheckedChanged(boolean checked);

    /** The text settings shows when the switch could not be set to this state, or null. */
    public abstract String getErrorMessage(boolean checked);
}

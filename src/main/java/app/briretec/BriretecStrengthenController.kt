/*
 * Backs a strengthen-service settings switch with an integer in the settings store. The
 * companion's static helpers do the reading and writing, so other code can use them without an
 * instance. isChecked and onCheckedChanged only delegate to those helpers with the held context.
 * Turning the switch off also turns off flash memory.
 */
package app.briretec

import android.content.Context
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import ai.memory.AiMemoryChecker
import settings.SettingsCompat
import strengthen.StrengthenController

/**
 * Strengthen switch stored as 1 or 0 under briretec_service_switch_key.
 */
class BriretecStrengthenController(private val context: Context) : StrengthenController() {

    override fun getStrengthenKey(): String {
        return "strengthen_service_key_briretec"
    }

    override fun getSettingsCategory(): StrengthenController.Category {
        return StrengthenController.Category("com.oplus.settings.category.ia.strengthen_service")
    }

    override fun isChecked(): Boolean {
        val strengthenServiceSwitchState = getStrengthenSwitchState(context)
        LogUtil.logDebug(TAG, "isChecked: $strengthenServiceSwitchState")
        return strengthenServiceSwitchState
    }

    override fun onCheckedChanged(switchState: Boolean): Boolean {
        LogUtil.logDebug(TAG, "onCheckedChanged: switch:$switchState")
        return setStrengthenSwitchState(context, switchState)
    }

    /**
     * Never supplies an error message, whatever the requested state.
     */
    override fun getErrorMessage(switchState: Boolean): String? {
        LogUtil.logDebug(TAG, "getErrorMessage: $switchState")
        return null
    }

    companion object {
        private const val TAG = "BriretecStrengthenController"

        /**
         * Any value other than 0 counts as on, so an unset key, which reads as the default -1,
         * reports the switch as enabled.
         */
        fun getStrengthenSwitchState(context: Context): Boolean {
            val state = SettingsCompat.Store.getInt(
                context.contentResolver,
                "briretec_service_switch_key", -1
            )
            LogUtil.logDebug(
                TAG, "getStrengthenSwitchState: $state"
            )
            return state != 0
        }

        /**
         * Returns whether the settings write succeeded; flash memory is switched off only after a
         * successful write of off, and turning on leaves it unchanged.
         */
        fun setStrengthenSwitchState(context: Context, state: Boolean): Boolean {
            LogUtil.logDebug(TAG, "setStrengthenSwitchState state: $state")
            if (SettingsCompat.Store.putInt(
                    context.contentResolver,
                    "briretec_service_switch_key", if (state) 1 else 0
                )
            ) {
                if (!state) {
                    AiMemoryChecker.setFlashMemoryEnabled(BaseApplication.getAppContext(), state)
                }
                return true
            }
            return false
        }
    }
}

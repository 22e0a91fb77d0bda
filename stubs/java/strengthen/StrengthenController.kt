// Stand-in for the settings tile library's strengthen-service switch (strengthen.StrengthenController):
// a switches.SwitchController that system settings lists under a category of its strengthen-service
// page, addressed by the controller's strengthen key.
package strengthen

import switches.SwitchController

abstract class StrengthenController : SwitchController() {

    /** The settings page category the switch is listed under. */
    class Category(val key: String)

    abstract fun getStrengthenKey(): String

    abstract fun getSettingsCategory(): Category

    override fun getSwitchKey(): String = getStrengthenKey()
}

/*
 * Supplies this provider's settings switch list: one BriretecStrengthenController built on the
 * provider's context.
 */
package com.oplus.gleanerservice.prisavan.privacy

import com.coloros.commons.LogUtil
import com.oplus.settingstilelib.application.SwitchesProvider

import app.briretec.BriretecStrengthenController

import switches.SwitchController

class BriretecStrengthenProvider : SwitchesProvider() {

    companion object {
        private const val TAG: String = "BriretecStrengthenProvider"
    }

    override fun createSwitchControllers(): MutableList<SwitchController> {
        LogUtil.d(TAG, "createSwitchControllers")
        val switchControllerList = mutableListOf<SwitchController>()
        // If the provider has no context yet, an empty list is returned instead of failing.
        context?.let {
            switchControllerList.add(BriretecStrengthenController(it))
        }
        return switchControllerList
    }
}

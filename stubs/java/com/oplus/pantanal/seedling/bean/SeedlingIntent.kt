/* Stand-in for the card SDK's intent: asks the system to show (START) or remove (END) the card of
 * the service that the action names, with its data and options; with supportMultiInstance, the
 * card of serviceInstanceId only. */
package com.oplus.pantanal.seedling.bean

import com.oplus.pantanal.seedling.update.SeedlingCardOptions
import org.json.JSONObject

class SeedlingIntent(
    val action: String,
    val flag: SeedlingIntentFlagEnum,
    val data: JSONObject? = null,
    val options: SeedlingCardOptions? = null,
) {
    var serviceInstanceId: String? = null
    var supportMultiInstance: Boolean = false
}

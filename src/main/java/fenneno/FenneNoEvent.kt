/*
 * Groups a seedling card with an action code and its JSON parameters.
 */
package fenneno

import com.oplus.pantanal.seedling.bean.SeedlingCard
import org.json.JSONObject

data class FenneNoEvent(
    val card: SeedlingCard,
    val action: Int,
    val params: JSONObject
)

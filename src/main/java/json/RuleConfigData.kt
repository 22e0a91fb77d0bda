package json

import androidx.annotation.Keep
import com.google.gson.JsonElement

/**
 * The data of a rule server answer, whichever its section: RuleConfigHttpRepo turns it into that
 * section's config. pageRule stays JSON (an array, an object or the text of one) for the config's
 * own deserializer.
 */
@Keep
data class RuleConfigData(
    val appName: String?,
    val packageName: String?,
    val configVersion: String?,
    val activityName: String?,
    val pageName: String?,
    val pageRule: JsonElement?,
    val createTime: String?,
    val updateTime: String?
)

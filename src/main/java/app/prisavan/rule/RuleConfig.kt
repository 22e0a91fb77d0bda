/*
 * Describes one app page's rule configuration, stored by Room as a row in rule_config and read by
 * Gson under the serialized names. pageRules goes through PageRuleListDeserializer, so it accepts
 * an array or a JSON string and becomes empty on bad input.
 */
package app.prisavan.rule

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

@Entity(tableName = "rule_config")
data class RuleConfig(
    @PrimaryKey(autoGenerate = true)
    var id: Long,
    @SerializedName("appName")
    val appName: String,
    @SerializedName("packageName")
    val packageName: String,
    @SerializedName("configVersion")
    val configVersion: String,
    @SerializedName("activityName")
    val activityName: String,
    @SerializedName("pageRule")
    @JsonAdapter(PageRuleListDeserializer::class)
    val pageRules: List<PageRule>,
    @SerializedName("createTime")
    val createTime: String,
    @SerializedName("updateTime")
    val updateTime: String
)

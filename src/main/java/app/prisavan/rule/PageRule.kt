package app.prisavan.rule

import com.google.gson.annotations.SerializedName

/**
 * One entry of a RuleConfig's "pageRule": the extraction rule and the app versions it is written
 * for (RuleEngine picks by them).
 */
data class PageRule(
    @SerializedName("versions") val versions: List<String>,
    @SerializedName("rule") val rule: Rule2,
)

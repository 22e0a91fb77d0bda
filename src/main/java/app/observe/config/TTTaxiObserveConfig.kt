/*
 * Gson-parsed taxi observation settings that group URL rules, keyword mappings, regex strings and
 * optional extract rules.
 */
package app.observe.config

import com.google.gson.annotations.SerializedName

/**
 * extractRules defaults to null, while regex defaults to an empty TaxiRegexConfig, so only
 * extractRules needs a null check.
 */
data class TTTaxiObserveConfig(
    @SerializedName("tt_refresh_time")
    val ttRefreshTime: Long = 0,
    @SerializedName("url_rules")
    val urlRules: List<TaxiUrlRule> = emptyList(),
    @SerializedName("keywords_mappings")
    val keywordMappings: List<TaxiKeywordMapping> = emptyList(),
    @SerializedName("regex")
    val regex: TaxiRegexConfig = TaxiRegexConfig(),
    @SerializedName("extract_rules")
    val extractRules: TaxiExtractRuleConfig? = null,
    @SerializedName("updateTime")
    override var updateTime: Long = 0
) : UpdatableConfig

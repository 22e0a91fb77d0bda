/*
 * Pulls a ride status, a trip time and a trip distance out of screen text, using a keyword table
 * and regular expressions that configuration can replace at runtime. The update methods swap whole
 * lists or compiled regexes into volatile fields. They fall back to built-in defaults when the
 * config is null, empty or fails to compile, so readers never see a null value.
 * extractTimeAndDistance scans each line with the pair patterns and re-reads the hit with
 * timeRegex and distanceRegex. It converts the results with parseTimeToSeconds and
 * parseDistanceToMeters and picks one candidate. findTargetSubstring and containsKeyword map text
 * to statuses through the same keyword table.
 */
package app.taxi

import app.launch.ObserveLog
import app.observe.config.TaxiExtractRuleConfig
import app.observe.config.TaxiKeywordMapping
import app.observe.config.TaxiRegexConfig
import kotlin.math.roundToInt

object TaxiDataExtractor {

    /**
     * An optional hour count comes before the required minute count; group 1 holds the hours and
     * group 2 the minutes, which are the indexes parseTimeToSeconds reads.
     */
    private const val DEFAULT_TIME_PATTERN = "(?:(\\d+)\\s*小时)?\\s*(\\d+)\\s*(?:分钟|分)"
    /**
     * Group 1 is the number, with optional decimals, and group 2 is the unit, which are the
     * indexes parseDistanceToMeters reads; matching is case-sensitive, so this default accepts
     * only lowercase km.
     */
    private const val DEFAULT_DISTANCE_PATTERN = "(\\d+(?:\\.\\d+)?)\\s*(公里|千米|km|米)"
    /**
     * Three groups: a province character, a letter or asterisk, then letters, digits or asterisks,
     * so plates with masked characters still match.
     */
    private const val DEFAULT_PLATE_PATTERN = "([京津冀晋蒙辽吉黑沪苏浙皖闽赣鲁豫鄂湘粤桂琼渝川贵云藏陕甘青宁新])([A-Z*])([0-9A-Z*]+)"

    private val DEFAULT_TIME_REGEX = Regex(DEFAULT_TIME_PATTERN)
    private val DEFAULT_DISTANCE_REGEX = Regex(DEFAULT_DISTANCE_PATTERN)
    private val DEFAULT_PLATE_REGEX = Regex(DEFAULT_PLATE_PATTERN)

    /**
     * Each pair pattern has four capture groups, which extractFromSegment requires; the first
     * takes distance then time, only with 米 or 公里, and the second takes time then distance, with
     * up to five characters allowed between the two.
     */
    private val DEFAULT_PAIR_PATTERNS = listOf(
        "(\\d+(?:\\.\\d+)?)\\s*(米|公里).{0,5}?(?:(\\d+)\\s*小时)?\\s*(\\d+)\\s*(?:分钟|分)",
        "(?:(\\d+)\\s*小时)?\\s*(\\d+)\\s*(?:分钟|分).{0,5}?(\\d+(?:\\.\\d+)?)\\s*(公里|千米|km|米)"
    )

    /**
     * The list is ordered: lookups return the first mapping that hits, so list order decides which
     * status wins.
     */
    @Volatile private var keywordMappings: List<TaxiKeywordMapping> = defaultKeywordMappings()
    @Volatile private var timeRegex: Regex = DEFAULT_TIME_REGEX
    @Volatile private var distanceRegex: Regex = DEFAULT_DISTANCE_REGEX

    @Volatile
    @get:JvmStatic
    var plateRegex: Regex = DEFAULT_PLATE_REGEX
        private set

    @Volatile private var pairPatterns: List<Regex> = DEFAULT_PAIR_PATTERNS.map { Regex(it) }

    /**
     * Only a non-null updateExtractRules call sets this; a null config leaves the previous list in
     * place.
     */
    @Volatile
    @get:JvmStatic
    var htmlExtractClassNames: List<String> = emptyList()
        private set

    /**
     * The strings are what gets returned; the parsed seconds and metres are used only to rank
     * candidates.
     */
    private data class Candidate(val timeStr: String,val distanceStr: String,val timeSeconds: Int,val distanceMeters: Int)

    private fun defaultKeywordMappings(): List<TaxiKeywordMapping> = listOf(
        TaxiKeywordMapping("司机已经到达", listOf("司机已到达")),
        TaxiKeywordMapping("司机正在赶来", listOf("司机即将到达", "司机正在赶来", "司机已接单")),
        TaxiKeywordMapping("行程中", listOf("前往目的地", "目的地")),
        TaxiKeywordMapping("订单已完成", listOf("确认费用", "订单已完成", "订单完成")),
        TaxiKeywordMapping("正在呼叫车辆", listOf("正在为你呼叫")),
        TaxiKeywordMapping("订单已取消", listOf("订单已取消"))
    )

    fun updateKeywordMappings(mappings: List<TaxiKeywordMapping>?) {
        /**
         * Null or empty input restores the built-in table rather than leaving no mappings at all.
         */
        val effectiveMappings = if (mappings.isNullOrEmpty()) defaultKeywordMappings() else mappings
        ObserveLog.info("TTTaxiDataExtract", "updateKeywordMappings size=${effectiveMappings.size}")
        keywordMappings = effectiveMappings
    }

    fun updateExtractRules(ruleConfig: TaxiExtractRuleConfig?) {
        // A null config resets only the pair patterns; htmlExtractClassNames keeps its last value.
        if (ruleConfig == null) {
            pairPatterns = DEFAULT_PAIR_PATTERNS.map { Regex(it) }
            ObserveLog.info("TTTaxiDataExtract", "updateExtractRules use default rules")
            return
        }
        pairPatterns = compilePatternList(ruleConfig.pairDistanceTime, DEFAULT_PAIR_PATTERNS)
        // Entries are trimmed and blanks are dropped, so a list holding only blanks clears the
        // field.
        htmlExtractClassNames = ruleConfig.htmlExtractClassNames
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .ifEmpty { emptyList() }
        ObserveLog.info("TTTaxiDataExtract", "pairPatterns=$pairPatterns, htmlExtractClassNames=$htmlExtractClassNames")
    }

    fun updateRegexConfig(regexConfig: TaxiRegexConfig?) {
        // A null config resets all three regexes to their defaults, because each call then
        // receives a null pattern.
        timeRegex = compileRegex(regexConfig?.time, DEFAULT_TIME_PATTERN)
        distanceRegex = compileRegex(regexConfig?.distance, DEFAULT_DISTANCE_PATTERN)
        plateRegex = compileRegex(regexConfig?.plate, DEFAULT_PLATE_PATTERN)
        ObserveLog.info(
            "TTTaxiDataExtract",
            "updateRegexConfig time=${timeRegex.pattern} distance=${distanceRegex.pattern} plate=${plateRegex.pattern}"
        )
    }

    /**
     * Returns the status of the first mapping that has any non-empty keyword in the text, or 无数据
     * for empty text or no hit. For example, text holding both 目的地 and 订单已完成 yields 行程中, because
     * that mapping is listed first.
     */
    fun findTargetSubstring(targetStr: String): String {
        return if (targetStr.isEmpty()) {
            ObserveLog.debug("TTTaxiDataExtract", "findTargetSubstring empty content, return NO_DATA")
            "无数据"
        } else {
            // The elvis fallback below only matters for this branch, since the empty-input branch
            // already yields a value.
            keywordMappings.firstOrNull { mapping ->
                mapping.keywords.any { keyword -> keyword.isNotEmpty() && targetStr.contains(keyword) }
            }?.also { matched ->
                ObserveLog.debug("TTTaxiDataExtract", "findTargetSubstring hit status=${matched.status}")
            }?.status
        } ?: "无数据".also {
            ObserveLog.debug("TTTaxiDataExtract", "findTargetSubstring no hit, return NO_DATA")
        }
    }

    /**
     * Checks only the first mapping whose status equals the argument; an unknown status gives
     * false.
     */
    fun containsKeyword(status: String, targetStr: String): Boolean {
        if (targetStr.isEmpty()) {
            ObserveLog.verbose("TTTaxiDataExtract", "containsKeyword status=$status, empty targetStr")
            return false
        }
        val result = keywordMappings.firstOrNull { it.status == status }
            ?.keywords
            ?.any { keyword -> keyword.isNotEmpty() && targetStr.contains(keyword) }
            ?: false
        ObserveLog.debug("TTTaxiDataExtract", "containsKeyword status=$status, hit=$result")
        return result
    }

    @JvmStatic
    fun extractTimeAndDistance(input: String): Array<String> {
        return if (input.isBlank()) {
            ObserveLog.verbose("TTTaxiDataExtract", "extractTimeAndDistanceWithContext empty input")
            arrayOf("", "")
        } else {
            // Each non-empty line is its own segment, so a time and a distance on different lines
            // never form a pair.
            val lines = input.split('\n').map { it.trim().trimEnd('\r') }
                .filter { it.isNotEmpty() }
            ObserveLog.debug("TTTaxiDataExtract", "extractTimeAndDistanceWithContext, segments=${lines.size}")
            // Candidates keep line order; a pair is dropped if either string fails to parse.
            val candidates = buildList {
                lines.forEach { segment ->
                    extractFromSegment(segment, pairPatterns)?.let { matched ->
                        val timeStr = matched.getOrNull(0).orEmpty()
                        val distanceStr = matched.getOrNull(1).orEmpty()
                        if (timeStr.isNotEmpty() && distanceStr.isNotEmpty()) {
                            val timeSec = parseTimeToSeconds(timeStr)
                            val distanceMeters = parseDistanceToMeters(distanceStr)
                            if (timeSec != null && distanceMeters != null) {
                                ObserveLog.debug("TTTaxiDataExtract", "pair hit: time=$timeStr($timeSec)s, distance=$distanceStr($distanceMeters)m, segment=$segment")
                                add(
                                    Candidate(
                                        timeStr = timeStr,
                                        distanceStr = distanceStr,
                                        timeSeconds = timeSec,
                                        distanceMeters = distanceMeters
                                    )
                                )
                            }
                        }
                    }
                }
            }
            // Prefer the candidate holding both the largest distance and the longest time
            val bestBoth = candidates
                .filter { it.distanceMeters == candidates.maxOfOrNull { c -> c.distanceMeters } && it.timeSeconds == candidates.maxOfOrNull { c -> c.timeSeconds } }
                .firstOrNull()
            // A candidate wins only if it holds both the maximum distance and the maximum time;
            // otherwise the first line's pair is returned. With (600 s, 3000 m) followed by (900
            // s, 2000 m), no candidate holds both maxima, so the 600 s pair is chosen.
            bestBoth?.let { best ->
                ObserveLog.debug("TTTaxiDataExtract", "extractTimeAndDistanceWithContext select best(both max), time=${best.timeStr}(${best.timeSeconds}), distance=${best.distanceStr}(${best.distanceMeters})")
                arrayOf(best.timeStr, best.distanceStr)
            } ?: candidates.firstOrNull()?.let { fallback ->  ObserveLog.debug("TTTaxiDataExtract", "extractTimeAndDistanceWithContext fallback first, time=${fallback.timeStr}(${fallback.timeSeconds}), distance=${fallback.distanceStr}(${fallback.distanceMeters})")
                arrayOf(fallback.timeStr, fallback.distanceStr)
            } ?: arrayOf("", "")
        }
    }

    /**
     * Reads hours from group 1 and minutes from group 2 of timeRegex, and counts a missing hour
     * group as zero. For 1小时5分钟 the result is 1*3600 + 5*60 = 3900. A configured regex without a
     * second group yields null.
     */
    fun parseTimeToSeconds(raw: String?): Int? {
        return if (raw.isNullOrEmpty()) {
            ObserveLog.verbose("TTTaxiDataExtract", "parseTimeToSeconds raw is null or empty")
            null
        } else {
            val match = timeRegex.find(raw) ?: run {
                ObserveLog.debug("TTTaxiDataExtract", "parseTimeToSeconds no match, raw=$raw")
                return null
            }
            // An optional group that did not match appears as an empty string, which takeIf turns
            // into the zero default.
            val hours = match.groupValues.getOrNull(1)?.takeIf { it.isNotEmpty() }?.toIntOrNull() ?: 0
            val minutes = match.groupValues.getOrNull(2)?.toIntOrNull() ?: run {
                ObserveLog.debug("TTTaxiDataExtract", "parseTimeToSeconds minutes parse failed, raw=$raw")
                return null
            }
            (hours * 3600 + minutes * 60).also {
                ObserveLog.debug("TTTaxiDataExtract", "parseTimeToSeconds raw=$raw, hours=$hours, minutes=$minutes, seconds=$it")
            }
        }
    }

    /**
     * Reads the number from group 1 and the unit from group 2 of distanceRegex. Kilometre units
     * multiply the number by 1000, and any other unit counts as metres: 0.75公里 gives 750 and 800米
     * gives 800.
     */
    fun parseDistanceToMeters(raw: String?): Int? {
        return if (raw.isNullOrEmpty()) {
            ObserveLog.verbose("TTTaxiDataExtract", "parseDistanceToMeters raw is null or empty")
            null
        } else {
            val match = distanceRegex.find(raw) ?: run {
                ObserveLog.debug("TTTaxiDataExtract", "parseDistanceToMeters no match, raw=$raw")
                return null
            }
            val value = match.groupValues.getOrNull(1)?.toDoubleOrNull() ?: run {
                ObserveLog.debug("TTTaxiDataExtract", "parseDistanceToMeters value parse failed, raw=$raw")
                return null
            }
            // Lowercasing lets a configured regex that captures KM still reach the kilometre
            // branch.
            val unit = match.groupValues.getOrNull(2)?.trim()?.lowercase() ?: run {
                ObserveLog.debug("TTTaxiDataExtract", "parseDistanceToMeters unit parse failed, raw=$raw")
                return null
            }
            val meters = when {
                unit.contains("公里") || unit.contains("km") || unit.contains("千米") -> (value * 1000).roundToInt()
                else -> value.roundToInt()
            }
            ObserveLog.debug("TTTaxiDataExtract", "parseDistanceToMeters raw=$raw, unit=$unit, meters=$meters")
            meters
        }
    }

    // Finds a time/distance pair in the segment and returns [time, distance] taken from the matched text
    private fun extractFromSegment(
        segment: String,
        patterns: List<Regex>
    ): Array<String>? {
        // Patterns are tried in order, and the first one yielding both values wins. The returned
        // strings come from timeRegex and distanceRegex applied to the matched span, not from the
        // pair pattern's groups, so the parse methods later see text their own regexes already
        // matched.
        for (pattern in patterns) {
            val match = pattern.find(segment) ?: continue
            val values = match.groupValues
            // A pattern with fewer than four capture groups never produces a hit.
            if (values.size >= 5) {
                val matchedText = segment.substring(match.range)
                val distance = distanceRegex.find(matchedText)?.value.orEmpty()
                val time = timeRegex.find(matchedText)?.value.orEmpty()
                if (distance.isNotEmpty() && time.isNotEmpty()) {
                    ObserveLog.debug("TTTaxiDataExtract", "extractTimeAndDistanceWithContext hit, segment=$segment, time=$time, distance=$distance")
                    return arrayOf(time, distance)
                }
            }
        }
        return null
    }

    /**
     * An empty list means the defaults are used. Patterns that fail to compile are logged and
     * dropped, and if none survive, the defaults are used.
     */
    private fun compilePatternList(patterns: List<String>, defaultPatterns: List<String>): List<Regex> {
        val source = if (patterns.isEmpty()) defaultPatterns else patterns
        val compiled = source.mapNotNull { pattern ->
            runCatching { Regex(pattern) }
                .onFailure { ObserveLog.errorWithThrowable("TTTaxiDataExtract", "compilePatternList failed, pattern=$pattern", it) }
                .getOrNull()
        }
        return if (compiled.isEmpty()) {
            defaultPatterns.map { Regex(it) }
        } else {
            compiled
        }
    }

    /**
     * A null or blank pattern uses the default. A compile error is logged and the default is
     * compiled instead, so a Regex is always returned.
     */
    private fun compileRegex(pattern: String?, defaultPattern: String): Regex {
        val candidate = if (pattern.isNullOrBlank()) defaultPattern else pattern
        return runCatching { Regex(candidate) }
            .onFailure {
                ObserveLog.errorWithThrowable(
                    "TTTaxiDataExtract",
                    "compileRegex failed, pattern=$pattern, use defaultPattern=$defaultPattern",
                    it
                )
            }
            .getOrElse { Regex(defaultPattern) }
    }
}

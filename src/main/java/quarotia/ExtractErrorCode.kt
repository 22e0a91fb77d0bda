package quarotia

/**
 * Status of a view-extraction request, as QuaroTiaHelper reports it: -1 success, 2 no answer read,
 * 5 the extractor answered a failure; 3 and 4 are the extractor's own errors (no such activity on
 * screen, no such view). get() names any other code UNKNOWN.
 */
enum class ExtractErrorCode(val code: Int) {
    SUCCESS(-1),
    NO_RESULT(2),
    NO_ACTIVITY(3),
    NO_VIEW(4),
    RESULT_FAILED(5),
    UNKNOWN(Int.MIN_VALUE);

    companion object {
        fun get(code: Int): ExtractErrorCode = entries.firstOrNull { it.code == code } ?: UNKNOWN
    }
}

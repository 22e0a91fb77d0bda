package textutil

/**
 * A title made from a text: its first line that is not blank, trimmed ("" when there is none).
 */
fun String.toTitleText(): String = lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()

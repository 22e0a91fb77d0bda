package util

/** The items as text, one a line, blank ones left out: the texts of several page elements read as one. */
fun List<*>.formatStrings(): String =
    mapNotNull { it?.toString()?.trim()?.takeIf(String::isNotEmpty) }.joinToString("\n")

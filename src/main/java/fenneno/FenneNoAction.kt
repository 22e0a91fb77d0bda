package fenneno

data class FenneNoAction(
    val widgetCode: String,
    val action: Int,
    val param: Map<String, String>?
) {
    /**
     * Empty companion so extensions can be declared on FenneNoAction itself.
     */
    companion object
}

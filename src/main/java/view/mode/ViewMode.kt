package view.mode

/**
 * 视图模式
 *
 * @property value 模式对应的值，Content：0，List：1
 */
enum class ViewMode(val value: Int) {
    /**
     * Declaration order matches value, so ordinal and value coincide.
     */
    Content(0),

    List(1);
}

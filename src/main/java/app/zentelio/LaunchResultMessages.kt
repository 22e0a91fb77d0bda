package app.zentelio

/**
 * 类名： LaunchResultMessages
 *
 *     拉起微悬结果信息
 **/
object LaunchResultMessages {
    /**
     * Codes match the return values of ZenteLioWindowManager. Any code not listed gets the
     * fallback text.
     */
    fun getResultMessage(resultCode: Int): String {
        return when (resultCode) {
            0 -> "\u6210\u529f"
            -3 -> "\u5e94\u7528\u51b7\u542f\u52a8\u5931\u8d25"
            -2 -> "\u4ece\u6700\u8fd1\u4efb\u52a1\u5217\u8868\u542f\u52a8\u5e94\u7528\u5931\u8d25"
            -4 -> "\u5e94\u7528\u542f\u52a8DeepLink\u5931\u8d25"
            -1 -> "\u672a\u8bbe\u7f6e\u8df3\u8f6c\u4fe1\u606f"
            else -> "\u5176\u4ed6\u72b6\u6001"
        }
    }
}

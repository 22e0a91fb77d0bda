/*
 * Callback contract for data arriving on a channel and for its stop-state changes.
 */
package app.crypto

interface ChannelListener {
    /**
     * 数据数据回调
     */
    fun onDataReceived(channelId: String, data: ByteArray)

    /**
     * 传输状态变化回调
     */
    fun onProcessStopChanged(channelId: String, stopProcessFlag: Boolean)
}

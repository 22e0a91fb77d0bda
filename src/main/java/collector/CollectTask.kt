package collector

/**
 * One collection of a page, screenshot, voice note or payment, as DataCollectManager runs it.
 * [startCollect] does the whole job and tells DataCollectRegistry's listeners of its result; it
 * returns true when it ended without a result for them (nothing was collected and nothing will be
 * shown), false otherwise.
 */
interface CollectTask {

    suspend fun startCollect(): Boolean

    /**
     * The collection is dropped (a newer one replaced it).
     */
    fun cancel() {}

    /**
     * The user ended the collection (a voice press was released).
     */
    fun stopCollect() {}
}

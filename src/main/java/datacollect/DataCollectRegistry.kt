/*
 * Keeps process-wide lists of collection listeners and entity listeners and passes each notify
 * call to them synchronously, in registration order. Callers register once through the add
 * methods, then report collection start, success, errors and finish through the notify methods,
 * while entity lists go only to the entity listeners.
 */
package datacollect

import app.prisavan.tracking.LargeScreenNoteResult
import app.prisavan.tracking.ScreenMode
import collect.CollectStartInfo
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.framework.entity.IEntity
import datacollect2.DataCollectManager

object DataCollectRegistry {
    /**
     * Duplicates are skipped by equality in addListener, so a listener added twice is still called
     * once per event.
     */
    private val listeners: MutableList<CollectListener> = mutableListOf()
    private val entityListeners: MutableList<EntityListener> = mutableListOf()

    fun addListener(listener: CollectListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun addEntityListener(listener: EntityListener) {
        if (!entityListeners.contains(listener)) {
            entityListeners.add(listener)
        }
    }

    /**
     * When the caller omits the last argument, listeners receive a result built with
     * ScreenMode.NO_LARGE_SCREEN.
     */
    fun notifyActivityStart(startInfo: CollectStartInfo, activityName: String, largeScreenNoteResult: LargeScreenNoteResult = LargeScreenNoteResult(ScreenMode.NO_LARGE_SCREEN)) {
        listeners.forEach { it.onActivityStart(startInfo, activityName, largeScreenNoteResult) }
    }

    fun notifyError(code: Int, message: String, update: Boolean = true) {
        // This runs before the log line and before any listener sees the error, and update
        // defaults to true when omitted.
        DataCollectManager.getInstance().setImageStageReady()
        LogUtil.logDebug("DataCollectRegistry", "notifyError：$code, $message, $update")
        listeners.forEach { it.onError(code, message, update) }
    }

    fun notifyCollectStart() {
        listeners.forEach { it.onCollectStart() }
    }

    fun notifyStart() {
        listeners.forEach { it.onStart() }
    }

    fun notifyCollectSuccess(dataId: String, capsuleTitle: String? = null, subject: String? = null, summary: String? = null, update: Boolean = true, filePath: String? = null) {
        LogUtil.logDebug("DataCollectRegistry", "notifyCollectSuccess：$dataId, $capsuleTitle, $subject, $summary, $update, $filePath")
        listeners.forEach { it.onCollectSuccess(dataId, capsuleTitle, subject, summary, update, filePath) }
    }

    fun notifyCollectFinished() {
        listeners.forEach { it.onCollectFinished() }
    }

    fun notifyEntitiesCollected(entities: List<IEntity>) {
        entityListeners.forEach { it.onEntitiesCollected(entities) }
    }
}

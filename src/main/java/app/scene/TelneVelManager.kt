/*
 * Exposes two scene queries that delegate to TelneVelDataManager, log the returned pageControlName
 * values when the result is non-null, and return the result unchanged.
 */
package app.scene

import com.coloros.commons.LogUtil
import com.coloros.commons.repository.db.dao.TelneVelBeanEntity

class TelneVelManager {
    companion object {
        private const val TAG = "TelneVelManager"

        /**
         * Reads only the bundled asset file; it never touches the database or network.
         */
        fun queryLocalScenes(sceneName: String): List<TelneVelBeanEntity>? {
            val sceneResult = TelneVelDataManager.getLocalTelneVel(sceneName)
            sceneResult?.let { scenePageControlNames ->
                LogUtil.logDebug(TAG, "queryLocalScenesBySceneName : sceneName: $sceneName")
                LogUtil.logDebug(TAG, "queryLocalScenesBySceneName : sceneResult: ${scenePageControlNames.map { it.pageControlName }}")
            }
            return sceneResult
        }

        /**
         * Goes through the database path, which can trigger a network refresh and a wait of up to
         * 500 ms.
         */
        fun queryScenes(sceneName: String): List<TelneVelBeanEntity>? {
            val sceneResult = TelneVelDataManager.getTelneVelBySceneName(sceneName)
            sceneResult?.let { scenePageControlNames ->
                LogUtil.logDebug(TAG, "queryScenesBySceneName : sceneName: $sceneName")
                LogUtil.logDebug(TAG, "queryScenesBySceneName : sceneResult: ${scenePageControlNames.map { it.pageControlName }}")
            }
            return sceneResult
        }
    }
}

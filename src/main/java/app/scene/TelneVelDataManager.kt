/*
 * Supplies rule entities filtered by scene name from two sources: a JSON array bundled in the
 * assets, and a database table refreshed by a Retrofit GET request. A one-permit semaphore
 * coordinates refreshes. updateRule takes the permit before enqueuing the request, and
 * TelneVelCallback returns it when the response arrives. On first use, getTelneVelBySceneName
 * briefly waits on the permit so the first query can see fetched rules. A timestamp stored under
 * UPDATE_TIME_KEY throttles refreshes; resetting it to 0 lets the next one through.
 */
package app.scene

import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import com.coloros.commons.SystemUtils
import com.coloros.commons.repository.db.GloableDatabase
import com.coloros.commons.repository.db.dao.TelneVelBeanEntity
import com.coloros.commons.repository.net.ResponseBean
import com.coloros.commons.repository.net.ResponseCallback
import com.coloros.commons.repository.net.RetrofitUtil
import com.coloros.commons.utils.AppContextHolder
import com.coloros.commons.utils.NetworkUtils
import com.coloros.commons.utils.RuleConfigUtil
import com.google.gson.JsonParser
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.http.GET

object TelneVelDataManager {
    private const val TAG = "TelneVelDataManager"
    private const val JSON_DATA_PATH = "rule/local_scene_rule_list.json"
    private const val DEFAULT_VALUE = "-1"
    private const val UPDATE_TIME_KEY = "scene_rule_update_time"
    /**
     * Single permit shared by updateRule, releasePermit and the callback; zero available means a
     * refresh or a first-use wait holds it.
     */
    val sUpdatePermit = Semaphore(1)

    /**
     * Returns null when there is no current context or when reading or parsing fails, logging the
     * error; returns an empty list when no entry's scene matches. Missing keys become empty
     * strings via getString.
     */
    fun getLocalTelneVel(sceneName: String, filePath: String = JSON_DATA_PATH): List<TelneVelBeanEntity>? {
        return BaseApplication.getCurrentContext()?.let { context ->
            runCatching {
                val result = ArrayList<TelneVelBeanEntity>()
                val uiConfigData = context.assets.open(filePath)
                    .bufferedReader()
                    .use { it.readText() }

                val telneVelArray = JsonParser.parseString(uiConfigData).asJsonArray

                telneVelArray.forEach { node ->
                    val jsonObject = if (node != null && node.isJsonObject) node.asJsonObject else null

                    val temp = jsonObject?.let { configData ->
                        val scene = configData.getString("scene")

                        if (scene == sceneName) {
                            val appName = configData.getString("appName")
                            val pageName = configData.getString("pageName")
                            val pageControlName = configData.getString("pageControlName")
                            // Serializes the raw JSON element, so a string value keeps its quotes,
                            // an object stays as JSON text, and a missing key gives "-1".
                            val ext = configData.get("ext")?.toString() ?: "-1"
                            val telneVelBeanEntity = TelneVelBeanEntity(
                                scene = scene,
                                appName = appName,
                                pageName = pageName,
                                pageControlName = pageControlName,
                                ext = ext
                            )
                            // viewId is not passed to the constructor, so an empty one gets the
                            // same "-1" placeholder the database path uses.
                            if (telneVelBeanEntity.viewId.isEmpty()) {
                                telneVelBeanEntity.viewId = "-1"
                            }
                            if (telneVelBeanEntity.ext.isEmpty()) {
                                telneVelBeanEntity.ext = "-1"
                            }
                            telneVelBeanEntity
                        } else {
                            null
                        }
                    }
                    temp?.let { result.add(it) }

                }

                result
            }.onFailure {
                LogUtil.logErrorThrowable(TAG, "getLocalTelneVelBySceneName error: sceneName = $sceneName, filePath = $filePath", it)
            }.getOrNull()
        }
    }

    /**
     * Reads rules from the database after trying to populate it on first use. When no update time
     * was ever stored (default -1) and the network is up, it starts a refresh and waits up to 500
     * ms for the callback to return the permit; the wait's outcome is only logged. Returns null if
     * anything throws.
     */
    fun getTelneVelBySceneName(sceneName: String): List<TelneVelBeanEntity>? {
        return try {
            BaseApplication.getCurrentContext()?.let { context ->
                val updateTime = AppContextHolder.getValue(UPDATE_TIME_KEY, -1L)
                if (updateTime == -1L && NetworkUtils.isNetworkConnected()) {
                    updateRule()
                    LogUtil.logDebug(TAG, "getTelneVelBySceneName tryAcquire : " + sUpdatePermit.tryAcquire(500, TimeUnit.MILLISECONDS))
                }
            }

            val result = GloableDatabase.getInstance().getDao().getRulesByScene(sceneName)
            // Gives back any permit gained by the wait above, so the following updateRule can take
            // it and start a regular refresh once the interval has passed.
            releasePermit()
            updateRule()
            LogUtil.logDebug(TAG, "getTelneVelBySceneName: getTelneVel:${result?.map { it.pageControlName }}")
            return result
        } catch (e: Exception) {
            releasePermit()
            LogUtil.logDebug(TAG, "getTelneVelBySceneName error : ${e.message}")
            null
        }
    }

    /**
     * Releases only when no permit is available, so repeated calls from queries, early exits and
     * the callback keep the count at one.
     */
    fun releasePermit() {
        LogUtil.logDebug(TAG, "releasePermit:released and count = ${sUpdatePermit.availablePermits()}")
        if (sUpdatePermit.availablePermits() < 1) {
            sUpdatePermit.release()
            LogUtil.logDebug(TAG, "released")
        }
    }

    /**
     * Does nothing while the permit is taken, so no new request starts then. Otherwise it takes
     * the permit. It releases the permit at once when the interval has not passed, the switch is
     * off or the screen is off; otherwise it keeps it until TelneVelCallback finishes.
     */
    @Synchronized
    fun updateRule() {
        if (sUpdatePermit.availablePermits() > 0) {
            try {
                sUpdatePermit.acquire()
            } catch (e: InterruptedException) {
                LogUtil.logDebug(TAG, "updateRule, acquire failed: ${e.message}")
                releasePermit()
            }

            val isStrengthenOn = SystemUtils.getStrengthenSwitchState(BaseApplication.getAppContext())
            val currentTime = System.currentTimeMillis()
            // A missing or reset timestamp reads as 0, so the difference equals the current epoch
            // milliseconds and the interval check passes unless getIntervalTime exceeds that.
            val lastUpdateTime = AppContextHolder.getValue(UPDATE_TIME_KEY, 0L)

            if (((currentTime - lastUpdateTime) < RuleConfigUtil.getIntervalTime()) || (!isStrengthenOn) || !RuleConfigUtil.isScreenOn()) {
                LogUtil.logDebug(TAG, "cannot update,because time is not enough or StrengthenSwitchState is $isStrengthenOn")
                releasePermit()
                return
            }
            LogUtil.logDebug(TAG, "start update rule")
            // Stamped before the request is sent; failure or empty data resets it to 0, so the
            // next updateRule is not throttled.
            AppContextHolder.setValue(UPDATE_TIME_KEY, System.currentTimeMillis())

            RetrofitUtil.getRetrofit().create(TelneVelApi::class.java).fetchRuleManage().enqueue(TelneVelCallback())
        }
    }

    interface TelneVelApi {
        @GET("wisdom/getRuleManage")
        fun fetchRuleManage(): Call<ResponseBean<List<TelneVelBeanEntity>>>
    }

    class TelneVelCallback: ResponseCallback<List<TelneVelBeanEntity>>() {
        override fun onError(code: Int, msg: String?) {
            LogUtil.logDebug(TAG, "onFail:$msg")
            // Resets to 0 rather than -1: updateRule may retry at once, but getTelneVelBySceneName
            // does not re-enter its first-use wait.
            if (AppContextHolder.getValue(UPDATE_TIME_KEY, -1L) != -1L) {
                AppContextHolder.setValue(UPDATE_TIME_KEY, 0L)
            }
            releasePermit()
        }

        override fun onSuccess(data: List<TelneVelBeanEntity>) {
            if (!data.isEmpty()) {
                val telneVelDao = GloableDatabase.getInstance().getDao()
                LogUtil.logDebug(TAG, "update all rule")
                // The table is emptied before new rows are saved, so stored rules are replaced
                // rather than merged.
                telneVelDao.clearAll()

                try {
                    LogUtil.logDebug(TAG, "insert scene data $data")
                    data.forEach { rule ->
                        if (rule.viewId.isNullOrEmpty()) {
                            rule.viewId = DEFAULT_VALUE
                        }
                        if (rule.ext.isNullOrEmpty()) {
                            rule.ext = DEFAULT_VALUE
                        }
                    }
                    telneVelDao.saveRules(data)
                } catch (e: Exception) {
                    LogUtil.logErrorDetail(TAG, "updateRule: error: ${e.message}")
                    AppContextHolder.setValue(UPDATE_TIME_KEY, 0L)
                }

            } else {
                LogUtil.logDebug(TAG, "update data is null $data")
                AppContextHolder.setValue(UPDATE_TIME_KEY, 0L)
            }

            LogUtil.logDebug(TAG, "releasePermit in ColorCallBack")
            // Runs after both the empty and non-empty branches, returning the permit taken in
            // updateRule.
            releasePermit()
        }
    }
}

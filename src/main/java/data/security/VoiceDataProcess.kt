/*
 * Sends a voice text to a cloud entity extraction client and suspends for up to 12 seconds until
 * two successful responses have arrived. Schedule and bill results from those responses become
 * entities on the voice data. On an error, a timeout, a manual stop or unsupported detection, it
 * returns the voice data's raw preprocess form instead. The client, the voice data, the entity
 * list and the current job live in the companion object and are shared by every call.
 * processVoiceData must run first so that the callbacks, stopRecognition and the fallbacks find
 * the client and voice data already set.
 */
package data.security

import app.extension.decodeBase64Twice
import app.extension.resumeIfActive
import app.prisavan.tracking.KeyLogTrack
import com.coloros.commons.LogUtil
import com.coloros.commons.utils.StdIdSdkUtil
import com.oplus.gleanerservice.prisavan.framework.ability.collector.voice.VoiceData
import com.oplus.gleanerservice.prisavan.framework.entity.IEntity
import com.oplus.gleanerservice.prisavan.framework.schema.PreprocessData
import entity.extraction.CloudEntityExtractionClient
import entity.extraction.EntityExtractionCallback
import scheduler.DSScheduler
import prisavan.entity.EntityFactory
import app.extension.toJson
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import voice2.toPreprocessData
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Only the companion object is used, because the private constructor blocks instances.
 */
class VoiceDataProcess private constructor() {
    companion object {
        /**
         * Set on each processVoiceData call; stopRecognition checks isInitialized because a stop
         * can arrive before any request has set it.
         */
        private lateinit var cloudEntityExtractionClient: CloudEntityExtractionClient
        private lateinit var voiceData: VoiceData
        private const val TAG = "VoiceDataProcess"
        /**
         * Collects entities from both responses of one request; it is cleared at the start of each
         * request and is not copied per call.
         */
        private val entities = ArrayList<IEntity>()

        /**
         * Holds the job of the latest request so stopVoiceMessageProcess can cancel it; each new
         * request replaces it.
         */
        private val currentJob = AtomicReference<Job?>(null)

        /**
         * Process the input voice
         * @param cloudEntityExtractionClient client used for the cloud entity extraction
         * @param voiceData data to be processed
         * @return processed data object
         */
        suspend fun processVoiceData(
            cloudEntityExtractionClient: CloudEntityExtractionClient,
            preprocessManager: DataPreprocessManager,
            isDetectSupported: Boolean,
            voiceData: VoiceData
        ): PreprocessData {
            // Stored before anything starts because the callbacks and fallback paths read these
            // companion fields, not the parameters.
            this.cloudEntityExtractionClient = cloudEntityExtractionClient
            this.voiceData = voiceData
            return when (isDetectSupported) {
                true -> {
                    startVoiceMessageProcess(preprocessManager, voiceData.dataText)
                }

                else -> {
                    KeyLogTrack.logMemoryFail("aiunit not support")
                    voiceData.toPreprocessData()
                }
            }
        }

        /**
         * Each element must be a JSONObject with string "type" and "detail" fields, because
         * getString throws otherwise; the type is trimmed, a null from EntityFactory is dropped
         * silently, and an invalid entity is only logged.
         */
        private fun convertEntityList(entityList: JSONArray) {
            for (i in 0 until entityList.length()) {
                val entityBean = entityList[i] as JSONObject
                val type = entityBean.getString("type")
                val content = entityBean.getString("detail")
                // Skips any entry whose detail is empty or "{}"; entries after it are still
                // converted.
                if (content.isNullOrEmpty() || content == "{}") {
                    LogUtil.d(TAG, "convertEntityBean empty entity")
                    continue
                }
                val entityType = type.trim()
                val entity = EntityFactory.createEntity(entityType, content)
                if (entity != null) {
                    if (entity.isValid()) {
                        entities.add(entity)
                    } else {
                        LogUtil.w(TAG, "Entity#${type} is invalid")
                    }
                }
            }
        }

        private suspend fun startVoiceMessageProcess(
            preprocessManager: DataPreprocessManager,
            content: String
        ): PreprocessData {
            LogUtil.d(TAG, "startStructMessageProcess")
            val deferred = Job()
            currentJob.set(deferred)
            // Waits 12 * 1000 = 12000 ms; a timeout yields null, which is handled by the run block
            // below.
            return withTimeoutOrNull(12 * 1000L) {
                suspendCancellableCoroutine<PreprocessData> { continuation ->
                    runCatching {
                        // The request resumes only after two onSuccess calls, for example a
                        // schedule result (type 3) and a bill result (type 8).
                        val responseCount = AtomicInteger(2)
                        entities.clear()
                        // The callback is registered before the request is posted, so a fast
                        // response still reaches this continuation.
                        cloudEntityExtractionClient.setCallback(ResponseCallback(preprocessManager, continuation, responseCount))
                        val map = hashMapOf<String, Any>(
                            "cloudServiceVersion" to 2,
                            "duid" to (StdIdSdkUtil.getDuid() ?: "")
                        )
                        LogUtil.d(TAG, "voiceText: ${content.decodeBase64Twice()}   extJason: $map")
                        KeyLogTrack.logAiUnitStart()
                        DSScheduler.instance.executor
                            .execute {
                                // Runs on the scheduler thread: any running extraction is stopped
                                // before the new one starts.
                                stopRecognition()
                                cloudEntityExtractionClient.startVoiceExtract(content, map.toJson())
                            }
                        // A cancelled job (manual stop) finishes the request with the raw voice data
                        deferred.invokeOnCompletion { throwable ->
                            when {
                                throwable != null -> {
                                    postStopIfRequested()
                                    KeyLogTrack.logAiUnitEnd("manual_stop")
                                    continuation.resumeIfActive(voiceData.toPreprocessData())
                                }
                            }
                        }
                    }.onFailure { e ->
                        postStopIfRequested()
                        // Any exception during setup ends the request with the raw voice data and
                        // logs the exception message.
                        KeyLogTrack.logAiUnitEnd("error-${e.message}")
                        continuation.resumeIfActive(voiceData.toPreprocessData())
                    }
                }
            } ?: run {
                // The stop request and timeout log happen only if the job was not already completed;
                // otherwise only the raw data is returned.
                if (!deferred.isCompleted) {
                    postStopIfRequested()
                    KeyLogTrack.logAiUnitEnd("timeout")
                }
                voiceData.toPreprocessData()
            }
        }

        private fun stopRecognition() {
            if (::cloudEntityExtractionClient.isInitialized) {
                cloudEntityExtractionClient.stopEntityExtraction()
            }
        }

        /**
         * Only an explicit true stops; both null and false do nothing.
         */
        private fun stopIfRequested(isStop: Boolean?) {
            if (isStop == true) {
                stopRecognition()
            }
        }

        /**
         * Posts the stop to the scheduler executor so it runs off the caller's thread; the default
         * of true means a stop is requested.
         */
        private fun postStopIfRequested(isStop: Boolean? = true) {
            DSScheduler.instance.executor
                .execute { stopIfRequested(isStop) }
        }

        /**
         * Cancelling the job fires the invokeOnCompletion handler, which resumes the waiting
         * request with raw data; with no request ever started, only the posted stop runs.
         */
        fun stopVoiceMessageProcess() {
            LogUtil.d(TAG, "stopVoiceMessageProcess")
            currentJob.get()?.cancel("Manual stop")
            postStopIfRequested()
            KeyLogTrack.logAiUnitEnd("manual_stop")
        }

        /**
         * Keeps the manager and continuation through weak references; if either has been
         * collected, its results or resume are dropped.
         */
        private class ResponseCallback(
            preprocessManager: DataPreprocessManager,
            continuation: CancellableContinuation<PreprocessData>,
            private val responseCount: AtomicInteger
        ) : EntityExtractionCallback {

            val parseManagerRef = WeakReference(preprocessManager)
            private val continuationRef = WeakReference(continuation)

            /**
             * Resumes at once with raw data without waiting for the other response; isStop = false
             * means no stop is issued.
             */
            override fun onError(errCode: Int, errMsg: String?) {
                LogUtil.d(TAG, "errCode: $errCode   errMsg: $errMsg")
                KeyLogTrack.logAiUnitEnd("errorCode-$errCode")
                postStopIfRequested(isStop = false)
                continuationRef.get()?.resumeIfActive(voiceData.toPreprocessData())
            }

            override fun onSuccess(data: String) {
                // If the manager is gone, the method returns before the counter is decremented, so
                // this response does not count toward the two.
                val dataManager = parseManagerRef.get() ?: return
                val json = JSONObject(data)
                // optInt gives 0 when "code" is absent, so a missing code passes the ret == 0
                // checks.
                val ret = json.optInt("code")
                val scheduleData = json.optString("data")
                val dataType = json.optInt("data_type")
                LogUtil.d(TAG, "Call AIUnit, dataType: $dataType  result = ${data.decodeBase64Twice()}")
                when (dataType) {
                    // schedule result
                    3 -> {
                        if (ret == 0) {
                            // The filter result is stored on the voice data before the schedule's
                            // entity list is parsed.
                            val scheduleSecurityResult = DataSecurityFilter.filterData(scheduleData, dataType)
                            voiceData.scheduleSecurityResult = scheduleSecurityResult
                            val entityList = JSONObject(scheduleData).optJSONArray("dataEntityList")
                            LogUtil.d(TAG, "dataEntityList length = ${entityList?.length() ?: 0}")
                            if (entityList != null) {
                                convertEntityList(entityList)
                            }
                        }
                    }
                    // bill result
                    8 -> {
                        if (ret == 0) {
                            // Every parsed bill bean is retyped as "payment_bill" and added to the
                            // shared list, and the scene name is set.
                            val billInfo = dataManager.parseBillData(json)
                            for (bean in billInfo) {
                                bean.type = "payment_bill"
                                entities.add(bean)
                            }
                            voiceData.sceneName = "voice_bill"
                        }
                    }
                }
                // The counter is decremented for every response regardless of data type or code: 2
                // becomes 1 on the first response and 0 on the second, which triggers the resume.
                responseCount.decrementAndGet()
                // Resume only once all expected responses have arrived
                if (responseCount.get() == 0) {
                    // Assigns the shared list itself, so the collected entities from both
                    // responses go out together.
                    voiceData.dataEntity = entities
                    KeyLogTrack.logAiUnitEnd("code-$ret")
                    continuationRef.get()?.resumeIfActive(voiceData.toPreprocessData())
                    // The stop is posted only after the request has resumed with the result.
                    postStopIfRequested()
                }
            }
        }
    }
}

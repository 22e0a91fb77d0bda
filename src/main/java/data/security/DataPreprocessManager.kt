/*
 * Runs one pass that turns a captured page into a PreprocessData. It sends a screenshot, app info
 * and page text to a cloud entity-extraction client and collects the results it streams back.
 * startProcess resets the singleton's fields through initData and picks a bitmap.
 * startStructMessageProcess then suspends on processStructMessage under a timeout while a side job
 * turns screenshots into share URIs. AiUnitCallback writes summaries, OCR text, entities,
 * categories and the structured thing into the object's fields and resumes the caller once the
 * first-stage responses arrive. After every expected response it stores the final result, pairing
 * it through a shared lock with the memory id that setStoreResult supplies.
 */
package data.security

import aiunit.AiUnitSupport
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import camera.CameraMasterParamHelper
import com.coloros.commons.BaseApplication
import com.coloros.commons.ScreenUtil
import com.coloros.commons.logDebug
import com.coloros.commons.logErrorDetail
import com.coloros.commons.logLongInfo
import com.coloros.commons.logWarn
import com.coloros.commons.utils.PackageManagerUtils
import com.coloros.commons.utils.PackageUtils
import com.coloros.commons.utils.WindowUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType
import com.oplus.gleanerservice.prisavan.framework.ability.collector.voice.VoiceData
import com.oplus.gleanerservice.prisavan.framework.ability.extract.PageData
import com.oplus.gleanerservice.prisavan.framework.entity.IEntity
import com.oplus.gleanerservice.prisavan.framework.entity.MasterParamInfo
import com.oplus.gleanerservice.prisavan.framework.schema.BillInfo
import com.oplus.gleanerservice.prisavan.framework.schema.CaterOrderInfo
import com.oplus.gleanerservice.prisavan.framework.schema.PayAction
import com.oplus.gleanerservice.prisavan.framework.schema.PreprocessData
import com.oplus.gleanerservice.prisavan.framework.schema.PreprocessData.DataAbstract
import com.oplus.gleanerservice.prisavan.framework.schema.Thing
import com.oplus.gleanerservice.prisavan.track.InteractionIdManager
import app.prisavan.tracking.BitmapShareHelper
import app.prisavan.tracking.DSTrack
import app.prisavan.tracking.KeyLogTrack
import app.prisavan.collector.PageDataUtils
import app.prisavan.tracking.PrisaVanUtils
import app.prisavan.tracking.isCuiCollectEnabled
import app.prisavan.tracking.isScreenshotTrigger
import app.prisavan.tracking.toPreprocessData
import prisavan.config.ConfigInfoManager
import datastore.PaymentStorage
import prisavan.entity.EntityFactory
import app.extension.decodeBase64Twice
import app.extension.jsonToBean
import app.extension.resumeIfActive
import app.extension.toJson
import entity.extraction.CloudEntityExtractionClient
import entity.extraction.EntityExtractionCallback
import scheduler.DSScheduler
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.random.Random
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * The singleton keeps the Context from the latest call in mContext, which is why the static-field
 * lint warning is suppressed.
 */
@SuppressLint("StaticFieldLeak")
object DataPreprocessManager {
    private const val TAG = "DataPreprocessManager"

    // 默认超时时间
    private const val TIMEOUT_MILLIS: Long = 8000
    /**
     * Used instead of the default or tablet timeout whenever the trigger type has CUI collection
     * enabled for the current cuiCollectType.
     */
    private const val TIMEOUT_MILLIS_FOR_IN_MEMORY: Long = 5000

    // 平板超时时间
    private const val TIMEOUT_MILLIS_FOR_PAD: Long = 12000
    /**
     * Upper bound on how long dealResult blocks for the screenshot-to-URI job, measured from the
     * start timestamp taken in startStructMessageProcess rather than from the moment dealResult is
     * called.
     */
    private const val MAX_SCREENSHOT_WAIT_TIME: Long = 8000
    private const val AI_UNIT_TAG = "cloud_entity_extraction"

    /**
     * One client is created on first use and shared by every run; each run installs a new
     * AiUnitCallback on it before sending a request.
     */
    private val cloudClient by lazy {
        CloudEntityExtractionClient(BaseApplication.appContext)
    }

    /**
     * Assigned by startProcess; reading it before the first startProcess call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pageData: PageData

    /**
     * Set by startProcess or startVoiceProcess; initData also needs it to delete the previous
     * run's share URIs.
     */
    private lateinit var mContext: Context

    //文本
    private var ocrText: String? = null

    //焦点窗口截图Uri
    private var focusWindowUri: String? = null
    /**
     * Recorded once per run from the window orientation and later added to devMode in the extra
     * data.
     */
    private var landscape: Boolean = false
    /**
     * Reset to false by initData and set from the AiUnitSupport check in startProcess and
     * startVoiceProcess.
     */
    private var aiUnitEnabled: Boolean = false
    /**
     * Both security levels start at 2 on each run and are replaced by DataSecurityFilter results
     * when the matching response has code 0; ocrType becomes scheduleSecurityResult and a nonzero
     * summaryType blanks the summary.
     */
    private var ocrType: Int = 2
    private var summaryType: Int = 2

    //卡片类型
    private var imageType = ""

    //截图Uri
    private var screenshotUri: String? = ""

    //图片缓存地址
    private var imgCacheUrl = ""

    /**
     * Random per run and shown in logs so that responses and stop requests from different runs can
     * be told apart.
     */
    private var callerId = 0

    /**
     * Set by stopStructMessageProcess and cleared at the start of each struct pass; while set, the
     * queued request is skipped, error and timeout paths do not stop the client, and cancellation
     * does stop it.
     */
    private val manualStop = AtomicBoolean(false)

    private var currentJob: Job? = null

    //摘要
    private var dataAbstract: DataAbstract? = null

    //结构化图片实体
    private var thing: Thing? = null

    //实体对象
    private var entities = arrayListOf<IEntity>()

    //所有数据品类
    private var categories = arrayListOf<String>()

    /**
     * Assigned by startProcess and read by the callbacks, timeout selection and extra-data
     * building.
     */
    private lateinit var triggerType: TriggerType
    /**
     * Passed together with triggerType to isCuiCollectEnabled, which switches the timeout and
     * skips order, bill and NER parsing.
     */
    private var cuiCollectType: Int = 0

    /**
     * Only written into extraData when triggerType is TriggerType.CUI.
     */
    private var cuiContent = ""

    //结果与内存id的同步锁
    private var lock = Any()

    //等待内存id时缓存的结果
    private var pendingResult = AtomicReference<PreprocessData?>()

    //内存id
    var pendingMemoryId = AtomicReference("")
        private set
    /**
     * Holds the Job of the coroutine suspended in processStructMessage so stopStructMessageProcess
     * can cancel it; startStructMessageProcess clears it in its finally block.
     */
    private val jobHolder = AtomicReference<Job?>(null)

    /**
     * Clears every per-run field and deletes the share URIs made by the previous run, so results
     * from one page never leak into the next. startProcess and stopStructMessageProcess both call
     * it.
     */
    suspend fun initData() {
        entities = arrayListOf()
        categories = arrayListOf()
        dataAbstract = null
        thing = null
        imageType = ""
        val uri = screenshotUri
        // A screenshot-triggered run is handed its URI by the caller, while other runs get one
        // from convertScreenshotToUri; either way it is deleted here once the next run starts.
        if (uri != null && uri != "") {
            BitmapShareHelper.deleteByUri(mContext, uri)
            screenshotUri = ""
        }
        focusWindowUri?.let {
            BitmapShareHelper.deleteByUri(mContext, it)
            focusWindowUri = null
        }
        cuiContent = ""
        ocrText = null
        aiUnitEnabled = false
        // A fresh lock, pendingResult and pendingMemoryId for each run keep a result or memory id
        // left by an earlier run from being paired with the next run.
        lock = Any()
        pendingResult = AtomicReference()
        pendingMemoryId = AtomicReference("")
        landscape = false
        summaryType = 2
        ocrType = 2
        imgCacheUrl = ""
        // Yields a value from 0 to 9999.
        callerId = Random.nextInt(0, 10000)
        currentJob = null
    }

    /**
     * 入口方法：处理PageData，返回PreprocessData。
     *
     * @param continuousRecord 是否连续记录
     */
    suspend fun startProcess(
        context: Context,
        pageData: PageData,
        triggerType: TriggerType,
        cuiContent: String = "",
        screenshotUri: String = "",
        continuousRecord: Boolean = false,
        cuiCollectType: Int = 0
    ): PreprocessData {
        // Returns early with AI_UNIT_NOT_SUPPORTED or BITMAP_NULL results built by dealResult
        // without waiting for any screenshot; otherwise hands the chosen bitmap to the struct
        // pass.
        logDebug(TAG, "startProcess")

        // initData has to run before the new arguments are stored, because it deletes URIs from
        // the previous run and would otherwise remove the screenshotUri passed in now.
        initData()
        this.pageData = pageData
        this.mContext = context
        this.triggerType = triggerType
        this.cuiContent = cuiContent
        this.screenshotUri = screenshotUri
        this.cuiCollectType = cuiCollectType

        // Captured before any request so dealResult can report Landscape in devMode even on
        // early-exit results.
        landscape = WindowUtils.isHorizontal(mContext)

        // Without the extraction unit there is nothing to call, so the result is built from page
        // data alone with AI_UNIT_NOT_SUPPORTED.
        val aiUnitSupport = AiUnitSupport.isSupported(this.mContext, AI_UNIT_TAG)
        if (!aiUnitSupport) {
            KeyLogTrack.logMemoryFail("aiunit not support")
            return dealResult(PreprocessData.ResultType.AI_UNIT_NOT_SUPPORTED)
        }
        aiUnitEnabled = aiUnitSupport
        logDebug(TAG, "startProcess screenshotUri:$screenshotUri")
        // A screenshot trigger supplies its image as a URI that must be decoded; other triggers
        // prefer the focus-window capture and fall back to the full screenshot, with any exception
        // treated as no bitmap.
        val copy = if (triggerType.isScreenshotTrigger()) {
            PageDataUtils().decodeBitmapFromUri(context, screenshotUri)
        } else {
            try {
                pageData.focusWindowScreenshot ?: pageData.screenshot
            } catch (e: Exception) {
                logDebug(TAG, "bitmap copy error: ${e.message}")
                null
            }
        }
        logDebug(TAG, "startProcess bitmap:$copy")
        // A null bitmap yields a BITMAP_NULL result and no cloud request is made.
        if (copy == null) {
            return dealResult(PreprocessData.ResultType.BITMAP_NULL)
        }


        logDebug(
            TAG, """
                pageData.isArticle = ${pageData.isArticle}
                pageData.content size = ${pageData.content?.length}
                pageData.content = ${pageData.content?.decodeBase64Twice()}
                pageData.title = ${pageData.title?.decodeBase64Twice()}
            """.trimIndent()
        )

        return startStructMessageProcess(copy, continuousRecord)
    }

    /**
     * 处理结构化消息
     */
    suspend fun startStructMessageProcess(bitmap: Bitmap, continuousRecord: Boolean): PreprocessData {
        // The latch is opened once by the screenshot-to-URI job, and dealResult waits on it so the
        // returned result carries the share URIs.
        logDebug(TAG, "startStructMessageProcess")
        val countDownLatch = CountDownLatch(1)
        val start = SystemClock.elapsedRealtime()

        // Clears a stop left by a previous pass so the new request is not skipped.
        manualStop.set(false)
        // 设置超时时间
        val timeout =
            if (triggerType.isCuiCollectEnabled(cuiCollectType)) TIMEOUT_MILLIS_FOR_IN_MEMORY else {
                // For example, a tablet without CUI collection gets 12000 ms, a phone gets 8000
                // ms, and any device with CUI collection enabled gets 5000 ms.
                if (ScreenUtil.isTabletDevice(mContext)) TIMEOUT_MILLIS_FOR_PAD else TIMEOUT_MILLIS
            }
        return coroutineScope {
            try {
                // If no first-stage result resumes the continuation in time, withTimeoutOrNull
                // cancels it and returns null, and processTimeout builds the fallback result.
                withTimeoutOrNull(timeout) {
                    processStructMessage(bitmap, countDownLatch, start)
                } ?: processTimeout()

            } catch (e: CancellationException) {
                // A manual stop cancels the held job, which surfaces here; the caller still
                // receives a PREPROCESS_CANCEL result built from page data instead of an
                // exception.
                logDebug(
                    TAG,
                    "startStructMessageProcess process cancelled data"
                )
                onProcessCancelled(e)
            } finally {
                // Clearing the holder keeps a later stopStructMessageProcess from cancelling a job
                // whose pass has already finished.
                jobHolder.set(null)
            }
        }
    }

    /**
     * Voice data skips the page pipeline and initData; it only refreshes the context and support
     * flag before delegating to VoiceDataProcess with the shared client.
     */
    suspend fun startVoiceProcess(context: Context, voiceData: VoiceData): PreprocessData {
        logDebug(TAG, "startVoiceProcess")
        mContext = context
        aiUnitEnabled = AiUnitSupport.isSupported(this.mContext, AI_UNIT_TAG)
        return VoiceDataProcess.processVoiceData(cloudClient, this, aiUnitEnabled, voiceData)
    }

    /**
     * 使用回调方式获取实体提取结果
     */
    private suspend fun processStructMessage(
        bitmap: Bitmap,
        countDownLatch: CountDownLatch,
        start: Long
    ) = suspendCancellableCoroutine<PreprocessData> { continuation ->

        try {
            // The job of the suspended coroutine is the one stopStructMessageProcess cancels
            // through jobHolder.
            val parentJob = continuation.context[Job]
            // A SupervisorJob child scope lets the screenshot job fail without cancelling the
            // suspended caller, while cancelling the continuation still tears the scope down.
            val scope = CoroutineScope(continuation.context + SupervisorJob())
            // Runs alongside the cloud request; the latch is counted down in finally so a failed
            // or cancelled conversion cannot leave dealResult waiting for the full eight seconds.
            val screenshotJob = scope.launch(Dispatchers.Default) {
                try {
                    convertScreenshotToUri()
                } finally {
                    countDownLatch.countDown()
                }
            }
            jobHolder.set(parentJob)
            // Fires on timeout or manual stop; the side job and scope are always cancelled, but
            // the cloud extraction is only stopped here when manualStop is set.
            continuation.invokeOnCancellation { cause ->
                screenshotJob.cancel()
                scope.cancel()
                onContinuationCancelled(cause)
            }
            // Returns right after queuing the request; the continuation is resumed later from
            // AiUnitCallback or by the error path below.
            startCloudEntityExtract(bitmap, continuation, countDownLatch, start)
        } catch (e: Throwable) {
            // Any exception while wiring up the pass resumes the caller with AI_UNIT_ON_FAILURE
            // unless a manual stop is in progress.
            onAiUnitError(e, continuation)
        }
    }

    private fun startCloudEntityExtract(
        bitmap: Bitmap,
        continuation: CancellableContinuation<PreprocessData>,
        countDownLatch: CountDownLatch,
        start: Long
    ) {
        // onSuccess checks firstStageCount for 0 after each response and checks finishStageCount
        // after decrementing it. With these starting values the caller is resumed once five
        // responses of types 1, 3, 7, 8 or 9 have arrived, and the final stored result is built
        // after the seventh response of any type.
        val aiunitFirstStage = AtomicInteger(5)
        val aiunitFinishStage = AtomicInteger(7)
        logDebug(
            TAG,
            "aiunit responseCount = $aiunitFinishStage,firstCount = $aiunitFirstStage"
        )

        // 设置回调
        cloudClient.setCallback(AiUnitCallback(this, continuation, aiunitFirstStage, aiunitFinishStage, countDownLatch, start))

        // The callback is installed above before the request is queued, so no early response can
        // reach a callback from an earlier run.
        val jsonObject = buildAppInfo()
        logDebug(TAG, "cloud startEntityExtract appInfo: ${jsonObject.toJson()?.decodeBase64Twice()}")
        // 算法打点
        KeyLogTrack.logAiUnitStart()
        // Checks manualStop when the executor actually runs the task, so a stop that arrives while
        // it is queued prevents the request. Any extraction still running on the shared client is
        // stopped before the new one starts.
        val cloudClientRunnable = Runnable {
            if (!manualStop.get()) {
                cloudClient.stopEntityExtraction()
                cloudClient.startEntityExtract(
                    bitmap,
                    "",
                    Gson().toJson(jsonObject)
                )
            }
        }
        DSScheduler.instance.executor.execute(cloudClientRunnable)
    }

    /**
     * Posts a task that only writes a log line, so the lazily created client stays available to
     * later runs.
     */
    private fun destroyCloudClient() {
        logDebug(TAG, "cloudEntityExtractionClient destroy")
        DSScheduler.instance.executor.execute {
            runCatching {
                logDebug(TAG, "cloudEntityExtractionClient, don't destroy now")
            }.onFailure {
                logDebug(TAG, "cloudEntityExtractionClient destroy error ${it.message}")
            }
        }
    }

    /**
     * AIUnit 调用异常时停止提取并返回失败结果
     */
    private fun onAiUnitError(
        e: Throwable,
        continuation: CancellableContinuation<PreprocessData>
    ) {
        // While a manual stop is in progress the continuation is left for cancellation to settle
        // instead of being resumed with a failure.
        if (!manualStop.get()) {
            stopCloudExtract()
            destroyCloudClient()
            KeyLogTrack.logAiUnitEnd("error-${e.message}")
            continuation.resume(dealResult(PreprocessData.ResultType.AI_UNIT_ON_FAILURE))
        }
    }

    /**
     * Cancellation from a timeout reaches here too, but only a manual stop stops the remote
     * extraction; processTimeout stops it for the timeout case.
     */
    private fun onContinuationCancelled(cause: Throwable?) {
        val causeString = cause?.toString()
        logDebug(
            TAG,
            "Continuation cancelled, cause: $causeString, manual stopped: ${manualStop.get()}"
        )
        if (manualStop.get()) {
            stopCloudExtract()
            destroyCloudClient()
        }
    }

    /**
     * Builds the result from page data alone, without entities, summary or OCR text gathered so
     * far.
     */
    private suspend fun onProcessCancelled(e: CancellationException): PreprocessData {
        logDebug(TAG, "Process cancelled: ${e.message}")
        return pageData.toPreprocessData(
            mContext,
            triggerType,
            cuiContent,
            resultType = PreprocessData.ResultType.PREPROCESS_CANCEL
        )
    }

    /**
     * After a manual stop the client is already being stopped, so a plain page-data result is
     * returned instead of AI_UNIT_TIMEOUT.
     */
    private suspend fun processTimeout(): PreprocessData {
        if (!manualStop.get()) {
            stopCloudExtract()
            destroyCloudClient()
            KeyLogTrack.logAiUnitEnd("timeout")
            return dealResult(PreprocessData.ResultType.AI_UNIT_TIMEOUT)
        }
        return pageData.toPreprocessData(mContext, triggerType, cuiContent)
    }

    /**
     * 处理 AIUnit 回调结果：解析 JSON，转换实体，返回并存储结果。
     *
     * @param continuation 协程 continuation 用于异步返回
     */
    class AiUnitCallback(
        preprocessManager: DataPreprocessManager,
        continuation: CancellableContinuation<PreprocessData>,
        aiunitFirstStage: AtomicInteger,
        aiunitFinishStage: AtomicInteger,
        screenshotReady: CountDownLatch,
        startTs: Long,
    ) : EntityExtractionCallback {
        /**
         * Weak references keep the callback, which the long-lived client holds, from pinning the
         * manager or a finished continuation; if either has been collected the corresponding step
         * is skipped.
         */
        private val managerRef = WeakReference(preprocessManager)
        private val continuationRef = WeakReference(continuation)
        /**
         * Declared var because handleFirstReturn swaps in a fresh counter of 5 after the first
         * return, so the first-return check fires again only after five more counted responses.
         */
        private var firstStageCount: AtomicInteger = aiunitFirstStage
        private val finishStageCount: AtomicInteger = aiunitFinishStage
        private val screenshotReady: CountDownLatch = screenshotReady
        private val startTs: Long = startTs

        /**
         * Each error ends logging for the pass. Error code 100104 and messages containing "Socket
         * closed" do not resume the caller, so that pass then ends through the timeout instead.
         */
        override fun onError(errCode: Int, errMsg: String) {
            logDebug(
                TAG,
                "errCode： $errCode    errMsg: $errMsg"
            )
            managerRef.get()?.let { dataPreprocessManager ->
                KeyLogTrack.logAiUnitEnd("errorCode-$errCode")
                if (errCode != 100104 && !errMsg.contains("Socket closed")) {
                    continuationRef.get()?.resumeIfActive(
                        dataPreprocessManager.dealResult(PreprocessData.ResultType.AI_UNIT_ON_ERROR)
                    )
                }
                dataPreprocessManager.destroyCloudClient()
            }
        }

        /**
         * Each response carries a numeric code, a data_type selecting the handler, and a data
         * string that most handlers parse again as JSON.
         */
        override fun onSuccess(data: String) {
            managerRef.get()?.let { dataPreprocessManager ->
                val jsonResult = JSONObject(data)
                val jsonResultCode = jsonResult.optInt("code")
                val dataResult = jsonResult.optString("data")
                val dataType = jsonResult.optInt("data_type")

                logDebug(
                    TAG,
                    "Call AIUnit, caller: ${callerId}, code = $jsonResultCode data_type = $dataType result = ${data.decodeBase64Twice()}"
                )

                // Handlers write straight into the manager's fields, so the first-return and
                // finish checks below see whatever this response added.
                dispatchResult(jsonResultCode, dataType, dataResult, jsonResult)

                logDebug(
                    TAG,
                    "CustomEntityExtractionCallback firstCount: $firstStageCount, caller: ${callerId}"
                )

                // The first return resumes the suspended caller with AI_UNIT_FIRST_RETURN; later
                // responses keep filling fields for the stored result.
                if (firstStageCount.get() == 0) {
                    handleFirstReturn(jsonResultCode, screenshotReady, startTs)
                }

                // Counted for every response, including data types that dispatchResult ignores.
                finishStageCount.decrementAndGet()
                if (finishStageCount.get() == 0) {
                    finishAiUnit(screenshotReady, startTs)
                }
            }
        }

        /**
         * Routes one response by data type and decrements the first-stage counter for types 1, 3,
         * 7, 8 and 9; types 4 and 5 and unknown types do not count toward the first return.
         */
        private fun dispatchResult(
            code: Int,
            dataType: Int,
            result: String,
            jsonObject: JSONObject
        ) {
            // With CUI collection enabled, order and bill responses still count toward the first
            // return but are not parsed into entities.
            if (triggerType.isCuiCollectEnabled(cuiCollectType) &&
                (dataType == 7 || dataType == 8)
            ) {
                firstStageCount.decrementAndGet()
                return
            }

            // Type 1 is the summary, 3 the OCR and NER payload, 5 the category list, 4 the
            // structured thing, 9 the parameter list, 8 bills and 7 orders.
            when (dataType) {
                1 -> handleSummary(code, result)
                3 -> handleOcsUrl(code, result)
                5 -> handleAllCategories(code, result)
                4 -> thing = convertThingBean(code, result)
                9 -> handleMasterParam(jsonObject)
                8 -> handleBill(jsonObject)
                7 -> handleOrderCater(jsonObject)
                else -> return
            }
        }

        /**
         * The counter is decremented before the code check, so a failed summary still counts
         * toward the first return and leaves dataAbstract null.
         */
        private fun handleSummary(code: Int, result: String) {
            firstStageCount.decrementAndGet()
            if (code == 0) {
                // summary_data is itself a JSON string, read once as a DataAbstract and again for
                // its img_type field.
                val summaryData = JSONObject(result).optString("summary_data")
                dataAbstract = summaryData.jsonToBean(DataAbstract::class.java)
                imageType = JSONObject(summaryData).optString("img_type")
                summaryType = DataSecurityFilter.filterData(result, 1)
            }
        }

        /**
         * On code 0 this fills the OCR text, the OCR security level and the image cache URL, then
         * hands the same payload to handleNerData.
         */
        private fun handleOcsUrl(code: Int, result: String) {
            firstStageCount.decrementAndGet()
            if (code == 0) {
                ocrText = getOcrDataText(result)
                ocrType = DataSecurityFilter.filterData(result, 3)
                imgCacheUrl = JSONObject(result).optString("ocs_url")
                logDebug(TAG, "ocsUrl = $imgCacheUrl")
                handleNerData(result)
            }
        }

        /**
         * allDataCategory is a JSON array string; on success it replaces the whole category list,
         * which buildPreprocessData reports as ["common"] while it stays empty.
         */
        private fun handleAllCategories(code: Int, result: String) {
            if (code == 0) {
                val allCategories = JSONObject(result).optString("allDataCategory")
                categories = Gson()
                    .fromJson<List<String>>(
                        allCategories,
                        object : TypeToken<List<String>>() {
                        }.type
                    ) as ArrayList<String>
            }
        }

        /**
         * A parse failure is logged and treated as an empty list, so a malformed order payload
         * adds no entities.
         */
        private fun handleOrderCater(jsonObject: JSONObject) {
            firstStageCount.decrementAndGet()
            val orderCaterList = runCatching {
                DataPreprocessManager.parseCaterOrderData(jsonObject)
            }.onFailure {
                logErrorDetail(TAG, "parseCaterOrderData error: ${it.message}")
            }.getOrDefault(emptyList())
            for (bean in orderCaterList) {
                bean.type = "order_cater"
                logDebug(TAG, "order_cater Entity = $bean")
                entities.add(bean)
            }
        }

        /**
         * parseBillData already returns an empty list on any parse error, so no extra guard is
         * needed here.
         */
        private fun handleBill(jsonObject: JSONObject) {
            firstStageCount.decrementAndGet()
            val billResult = DataPreprocessManager.parseBillData(jsonObject)
            for (bill in billResult) {
                bill.type = "payment_bill"
                entities.add(bill)
            }
        }

        /**
         * Invalid entries are logged and dropped; valid ones get their language mapping from the
         * current locale tag before joining the entity list.
         */
        private fun handleMasterParam(jsonObject: JSONObject) {
            firstStageCount.decrementAndGet()
            val masterParamList = DataPreprocessManager.parseMasterParamData(jsonObject)
            for (masterParam in masterParamList) {
                if (masterParam.isValid()) {
                    masterParam.type = "master_param"
                    with(CameraMasterParamHelper) {
                        masterParam.applyLangMapping(PrisaVanUtils.getLocaleTag())
                    }
                    entities.add(masterParam)
                } else {
                    logErrorDetail(
                        TAG,
                        "masterParam is invalid"
                    )
                }
            }
        }

        /**
         * NER entities are skipped for CUI collection and when ner_data is blank.
         */
        private fun handleNerData(result: String) {
            val nerData = JSONObject(result).optString("ner_data")

            val isCui = triggerType.isCuiCollectEnabled(cuiCollectType)
            logDebug(TAG, "nerData = ${nerData.decodeBase64Twice()}")
            if (nerData.trim().isNotEmpty() && !isCui) {
                val dataEntityList = JSONObject(nerData).optJSONArray("dataEntityList")
                logDebug(
                    TAG,
                    "ner_data dataEntityList length = ${
                        dataEntityList?.length() ?: 0
                    }"
                )

                if (dataEntityList != null) {
                    convertEntityList(dataEntityList)
                }
            }
        }

        /**
         * Builds the final AI_UNIT_SUCCESS result once all responses are in. Inside the lock, if
         * setStoreResult has already supplied a memory id the result is stored at once; otherwise
         * it waits in pendingResult for setStoreResult.
         */
        private fun finishAiUnit(screenshotReady: CountDownLatch, startTs: Long) {
            DSTrack.setAlgoSuccessValue()
            destroyCloudClient()
            synchronized(lock) {
                val preprocessData = dealResult(
                    PreprocessData.ResultType.AI_UNIT_SUCCESS,
                    screenshotReady,
                    startTs
                )
                // The dataEntity field is nulled before the result is stored.
                preprocessData.dataEntity = null
                val memoryId = pendingMemoryId.get()
                logDebug(
                    TAG,
                    "aiunit finished, 1,3,7,8,9 stored memoryId is : $memoryId"
                )
                if (memoryId.isNotEmpty()) {
                    storeToMemory(preprocessData, memoryId)
                } else {
                    pendingResult.set(preprocessData)
                }
            }
        }

        /**
         * Builds and returns the first result; resumeIfActive is used because a timeout or stop
         * may already have ended the continuation.
         */
        private fun handleFirstReturn(code: Int, screenshotReady: CountDownLatch, startTs: Long) {
            KeyLogTrack.logAiUnitEnd("code-$code")
            firstStageCount = AtomicInteger(5)
            val preprocessData = dealResult(
                PreprocessData.ResultType.AI_UNIT_FIRST_RETURN,
                screenshotReady,
                startTs
            )
            continuationRef.get()?.resumeIfActive(preprocessData)
        }
    }

    /**
     * 停止云侧实体提取：异步执行停止调用。
     */
    fun stopCloudExtract() {
        // Logs and stops asynchronously on the shared executor; a failing stop call is only
        // logged.
        KeyLogTrack.logAiUnitEnd("stop request, caller $callerId")
        DSScheduler.instance.executor.execute {
            runCatching {
                cloudClient.stopEntityExtraction()
            }.onFailure {
                logDebug(TAG, "stopCloudExtract error： ${it.message}")
            }
        }
    }

    /**
     * 停止结构化消息处理流程：处理手动停止。
     * 逻辑：取消当前任务、通知停止调用方法。
     */
    suspend fun stopStructMessageProcess() {
        logDebug(TAG, "stopStructMessageProcess")
        // Setting manualStop first makes the cancellation handler stop the cloud client and makes
        // the queued request, timeout and error paths back off.
        manualStop.set(true)
        // Cancels the coroutine suspended in processStructMessage, which startStructMessageProcess
        // catches and turns into a PREPROCESS_CANCEL result.
        jobHolder.get()?.cancel("Manual stop")
        stopCloudExtract()
        KeyLogTrack.logAiUnitEnd("manual_stop")
        // Dropping the memory id means a pass finishing after the stop keeps its result in
        // pendingResult instead of storing it under this id.
        pendingMemoryId = AtomicReference("")
        // Deletes this run's share URIs and resets all per-run fields.
        initData()
    }

    /**
     * 将屏幕截图转换为可分享的URI。
     */
    private suspend fun convertScreenshotToUri() {
        // Screenshot triggers already carry a URI, so only other triggers convert the full
        // screenshot here. The focus-window screenshot is converted whenever present, and its
        // non-null URI later marks devMode as ParallelWin.
        withContext(Dispatchers.Default) {
            logDebug(TAG, "convertScreenshotToUri")
            //非截屏触发时，保存屏幕截图
            if (!triggerType.isScreenshotTrigger()) {
                screenshotUri = pageData.screenshot?.let {
                    BitmapShareHelper.getGrantShareUri(mContext, it)
                }
            }
            logDebug(TAG, "convertScreenshotToUri screenshotUri:$screenshotUri")
            // The file name is made unique by the current wall-clock milliseconds.
            val bitmapTo = "${System.currentTimeMillis()}_focusWindow_1.jpeg"
            focusWindowUri = pageData.focusWindowScreenshot?.let {
                BitmapShareHelper.getGrantShareUri(mContext, it, bitmapTo)
            }
            logDebug(TAG, "convertScreenshotToUri focusWindowScreenshotUri:$focusWindowUri")
        }
    }

    /**
     * 解析实体Bean。
     * 逻辑：解析JSON实体，转换为对象并存储。
     * 角色：处理实体数据的解析和存储。
     */
    private fun convertEntityBean(entityBean: JSONObject) {
        logDebug(TAG, "convertEntityBean")
        // A missing type field throws JSONException to the caller.
        val type = entityBean.getString("type")
        // Some entities use "details" and others "detail"; if the first key is missing getString
        // throws and the second key is tried.
        val entityResult = try {
            entityBean.getString("details")
        } catch (e: Exception) {
            entityBean.getString("detail")
        }
        // Empty or "{}" details are skipped; EntityFactory may also return null for an unknown
        // type, and invalid entities are logged and dropped.
        if (entityResult.isNotEmpty() && entityResult != "{}") {
            val entity = EntityFactory.createEntity(type.trim(), entityResult)
            if (entity != null) {
                if (entity.isValid()) {
                    entities.add(entity)
                } else {
                    logWarn(
                        TAG,
                        "Entity#$type is invalid"
                    )
                }
            }
        } else {
            logDebug(TAG, "convertEntityBean empty entity")
        }
    }

    /**
     * appinfo and text_info are nested as JSON strings inside the map, which the request task
     * later serializes again with Gson.
     */
    private fun buildAppInfo(): HashMap<String, Any> {
        val appinfo = JSONObject()
        appinfo.put("packageName", pageData.packageName)
        appinfo.put("activityName", pageData.activityName)
        appinfo.put("appName", pageData.appName)
        appinfo.put(
            "mindSpaceVersion",
            PackageManagerUtils.getLongVersionCode(mContext, "com.oplus.aimemory").toString()
        )
        appinfo.put("flashMemoryVersion", PackageUtils.getAppVersionCode().toString())
        val textInfo = JSONObject()
        textInfo.put("text", pageData.offScreenContent)
        textInfo.put("allText", pageData.content)
        // isNeedMasterParam is sent as the page's raw value here, while dealResult may report a
        // changed value through masterParamFor.
        return hashMapOf<String, Any>().apply {
            put("appinfo", appinfo.toString())
            put("text_info", textInfo.toString())
            put("cloudServiceVersion", 2)
            put("x-trace-id", InteractionIdManager.getId())
            put("isNeedMasterParam", pageData.isNeedMasterParam)
        }
    }

    /**
     * 转换实体列表。
     * 逻辑：遍历JSON数组，调用转换实体Bean。
     * 角色：批量处理实体数据。
     */
    private fun convertEntityList(dataEntityList: JSONArray) {
        // Each element is cast to JSONObject, so a non-object element throws ClassCastException to
        // the caller.
        val length = dataEntityList.length()
        for (i in 0 until length) {
            convertEntityBean(dataEntityList[i] as JSONObject)
        }
    }

    /**
     * Called from outside with the memory id for the current pass. Under the lock, if finishAiUnit
     * has already left a result it is stored now; otherwise the id is kept for finishAiUnit.
     * Whichever of the two arrives second does the store.
     */
    fun setStoreResult(id: String) {
        logDebug(TAG, "setStoreResult")
        synchronized(lock) {
            pendingResult.get()?.let {
                storeToMemory(it, id)
            } ?: run {
                logDebug(
                    TAG,
                    "setStoreResult, set memoryId: $id"
                )
                pendingMemoryId.set(id)
            }
        }
    }

    /**
     * 存储数据到内存
     */
    private fun storeToMemory(data: PreprocessData, memoryId: String) {
        // Launched in a standalone Default scope, so the save is not tied to the pass and is not
        // cancelled by a stop.
        CoroutineScope(Dispatchers.Default).launch {
            PaymentStorage.saveData(
                mContext,
                data,
                memoryId,
                true,
                PaymentStorage.Status.COMPLETED.value
            )
        }
    }

    /**
     * 处理结果：根据类型标记，生成最终 PreprocessData。
     *
     * @param resultType 处理结果类型
     */
    private fun dealResult(
        resultType: PreprocessData.ResultType = PreprocessData.ResultType.UNKNOWN,
        countDownLatch: CountDownLatch? = null,
        start: Long? = null
    ): PreprocessData {
        // Only the success and first-return paths pass a latch and start time; other callers build
        // their result without waiting.
        waitScreenshotIfNeeded(countDownLatch, start)
        logDebug(TAG, "dealResult message: ${resultType.message}, isArticle: ${pageData.isArticle}, imageType: $imageType, isOcrPage: ${pageData.isOcrPage}")

        // Article pages, and article_info images that are not OCR pages, prefer the page content
        // and fall back to OCR text when it is empty; other pages use OCR text. If both are null
        // the literal string "null" is used.
        val dataText = if (pageData.isArticle || (imageType == "article_info" && !pageData.isOcrPage)) {
            pageData.content.takeIf { content1 ->
                !content1.isNullOrEmpty()
            } ?: ocrText
        } else {
            ocrText
        } ?: "null"
        // Any failure while building the extra JSON, such as malformed dataExt, is logged and
        // leaves extraData as an empty string.
        val extraDataResult: Result<String> = kotlin.runCatching {
            val jsonExtraData = JSONObject()
            jsonExtraData.putOpt("x-trace-id", InteractionIdManager.getId())
            jsonExtraData.putOpt("applink", pageData.appLink)
            jsonExtraData.putOpt("wxAppLink", pageData.wxAppLink)
            jsonExtraData.putOpt("zfbAppLink", pageData.zfbAppLink)
            jsonExtraData.putOpt("ocrText", ocrText)
            jsonExtraData.putOpt("triggerType", triggerType.value)
            if (triggerType == TriggerType.CUI) {
                jsonExtraData.putOpt("cuiContent", cuiContent)
            }
            // For example, a landscape window with a focus-window URI gives
            // "ParallelWin,Landscape", landscape alone gives "Landscape", and neither leaves
            // devMode out.
            var devMode = ""
            focusWindowUri?.let {
                devMode = "ParallelWin"
                jsonExtraData.putOpt("focusWindowScreenshot", it ?: "")
            }
            jsonExtraData.put("imgCacheUrl", imgCacheUrl)
            if (landscape) {
                devMode = if (devMode.isNotEmpty()) "$devMode,Landscape" else "Landscape"
            }
            if (devMode.isNotEmpty()) {
                jsonExtraData.putOpt("devMode", devMode)
            }
            jsonExtraData.putOpt("filePath", pageData.filePath)
            // masterParamFor switches the flag to 2 on failure-type results so the consumer can
            // tell the parameter step did not run.
            jsonExtraData.putOpt(
                "isNeedMasterParam",
                pageData.isNeedMasterParam.masterParamFor(resultType)
            )
            jsonExtraData.putOpt("pageType", pageData.pageType)
            // dataExt is embedded as a nested JSON object rather than a string.
            if (pageData.dataExt?.isNotEmpty() == true) {
                val dataExtJson = pageData.dataExt?.let { JSONObject(it) }
                jsonExtraData.putOpt("dataExt", dataExtJson)
            }
            jsonExtraData.toString()
        }
        extraDataResult.onSuccess {
            logDebug(TAG, "dealResult extraData success: ${it.decodeBase64Twice()}")
        }
        extraDataResult.onFailure {
            logErrorDetail(TAG, "dealResult extraData error: ${it.message}")
        }
        var extraData = extraDataResult.getOrDefault("")
        // The summary text is kept only when the security filter returned 0; any other level
        // blanks it on the shared dataAbstract before it is copied into the result.
        if (summaryType != 0) {
            dataAbstract?.summary = ""
        }
        val preprocessData = buildPreprocessData(
            dataText,
            extraData,
            resultType
        )
        val preprocessDataStr = preprocessData.toJson()
        logLongInfo(
            TAG,
            "DataPreprocessManager end result preprocessData =",
            preprocessDataStr?.decodeBase64Twice().toString()
        )
        return preprocessData
    }

    /**
     * Joins the text of each OCR item, prefixing each with a newline; items "a" and "b" give
     * "\na\nb". A parse error returns whatever was gathered before it.
     */
    private fun getOcrDataText(result: String): String {
        val str = StringBuilder()
        try {
            val ocrData = JSONObject(result).optString("ocr_data")
            val items = JSONObject(ocrData).optJSONArray("items")
            if (items != null) {
                for (i in 0 until items.length()) {
                    val text = JSONObject((items[i] as JSONObject).toString()).optString("text")
                    str.append("\n").append(text)
                }
            }
        } catch (e: Exception) {
            logDebug(TAG, "getOcrDataText Exception ${e.message}")
        }
        logDebug(TAG, "ocrData text = ${str.toJson()?.decodeBase64Twice()}")
        return str.toString()
    }

    /**
     * Leaves 0 and UNKNOWN results unchanged. For any other value, failure results (no network,
     * unsupported, error, failure, timeout) map to 2 and the rest keep the value; for example, 1
     * with AI_UNIT_TIMEOUT gives 2, and 1 with AI_UNIT_SUCCESS gives 1.
     */
    fun Int.masterParamFor(resultType: PreprocessData.ResultType): Int {
        if (this != 0 && resultType != PreprocessData.ResultType.UNKNOWN) {
            val isNeed: Boolean = when (resultType) {
                PreprocessData.ResultType.NO_NETWORK,
                PreprocessData.ResultType.AI_UNIT_NOT_SUPPORTED,
                PreprocessData.ResultType.AI_UNIT_ON_ERROR,
                PreprocessData.ResultType.AI_UNIT_ON_FAILURE,
                PreprocessData.ResultType.AI_UNIT_TIMEOUT -> true
                else -> false
            }
            logDebug(TAG, "updateMasterParam: $isNeed")
            return if (isNeed) 2 else this
        }
        return this
    }

    /**
     * Blocks the calling thread on the latch. For example, if dealResult runs 3000 ms after start
     * it waits at most 5000 ms, and after 9000 ms the remainder is clamped to 0 so await only
     * checks the latch.
     */
    private fun waitScreenshotIfNeeded(countDownLatch: CountDownLatch?, start: Long?) {
        if (countDownLatch != null && start != null) {
            val remain = (MAX_SCREENSHOT_WAIT_TIME -
                    (SystemClock.elapsedRealtime() - start)).coerceAtLeast(0L)
            try {
                logDebug(
                    TAG,
                    "waitScreenshotIfNeeded wait screenshot ok=${countDownLatch.await(remain, TimeUnit.MILLISECONDS)}, " +
                            "remain=$remain"
                )
            } catch (e: InterruptedException) {
                logErrorDetail(TAG, "waitScreenshotIfNeeded Interrupted: ${e.message}")
                // Restores the interrupt flag so code further up the thread can still see the
                // interruption.
                Thread.currentThread().interrupt()
            }
        }
    }

    /**
     * Copies the current shared fields into a new PreprocessData; empty categories become
     * ["common"] and an empty image type becomes the "common" scene.
     */
    private fun buildPreprocessData(
        text: String,
        extraData: String,
        resultType: PreprocessData.ResultType
    ): PreprocessData {
        return PreprocessData(
            pageData.packageName,
            pageData.activityName,
            collectTime = PrisaVanUtils.formatShortDateTime(pageData.collectTime),
            pageData.collectTime.toString(),
            pageData.collectTime.toString(),
            pageData.appName,
            text,
            pageData.title ?: "",
            entities,
            categories.ifEmpty { listOf("common") },
            screenshotUri ?: "",
            pageData.deepLink ?: "",
            dataAbstract = dataAbstract ?: DataAbstract.empty(),
            sceneName = imageType.ifEmpty { "common" },
            thing = thing,
            extraData = extraData,
            summaryType = summaryType,
            scheduleSecurityResult = ocrType,
            resultType = resultType
        )
    }

    /**
     * Returns null on a nonzero code. Otherwise imageType is overwritten with the image type of
     * this response, so a later summary or thing response decides the final scene name.
     */
    private fun convertThingBean(code: Int, result: String): Thing? {
        logDebug(TAG, "covertThingBean")
        if (code != 0) return null
        val picMultiModelData =
            JSONObject(result).optString("pic_class_multi_model_data")
        val picType = JSONObject(picMultiModelData).optString("img_type")
        imageType = picType
        var jsonObjectResult = JSONObject(picMultiModelData).optString("datas")
        // For flight images the departureInfo object is used when present; the check is a
        // substring test on the raw JSON text.
        if (imageType == "travel_flight" && jsonObjectResult.contains("departureInfo")) {
            jsonObjectResult = JSONObject(jsonObjectResult).optString("departureInfo")
        }
        val jsonObject =
            if (jsonObjectResult.isNotEmpty() && jsonObjectResult != "{}") {
                JSONObject(jsonObjectResult)
            } else {
                JSONObject()
            }
        // attachedPics from the page are added to every structured payload before it is parsed by
        // type.
        jsonObject.put("attachedPics", JSONArray(pageData.attachedPics))
        logDebug(TAG, "jsonObject:$jsonObject")
        val paymentThing = Thing.parseByType(imageType.trim(), jsonObject.toString())
        // For payment results the channel is looked up in config and written onto the thing;
        // runBlocking holds the callback thread until that lookup finishes.
        if (paymentThing is PayAction) {
            //1.获取支付渠道
            runBlocking {
                val channelJob = async {
                    val channel = (ConfigInfoManager.getPaymentType(
                        mContext,
                        pageData.packageName,
                        pageData.activityName
                    ))
                    //2.设置支付渠道
                    paymentThing.paymentChannel = channel
                }
                channelJob.await()
            }
        }
        logDebug(
            TAG,
            "covertThingBean result = ${paymentThing?.toJson()?.decodeBase64Twice()}"
        )
        return paymentThing
    }

    /**
     * Expects the parameter array under data.data; any missing key or Gson error is logged and
     * yields an empty list.
     */
    fun parseMasterParamData(jsonObject: JSONObject): List<MasterParamInfo> {
        return runCatching {
            val results = jsonObject.getJSONObject("data").getJSONArray("data")
            Gson()
                .fromJson<List<MasterParamInfo>>(results.toString(), object : TypeToken<List<MasterParamInfo>>() {}.type)
        }.onFailure {
            logErrorDetail(TAG, "parseMasterParamData error: ${it.message}")
        }.getOrDefault(emptyList())
    }


    /**
     * Expects the bill array under data.data.data. A missing success field also throws inside
     * runCatching, so it yields an empty list as well.
     */
    fun parseBillData(jsonObject: JSONObject): List<BillInfo> {
        return runCatching {
            val nerData = jsonObject.getJSONObject("data").getJSONObject("data")
            logDebug(
                TAG,
                "parseBillData Cloud data success: ${nerData.getInt("success")}"
            )
            val results = nerData.getJSONArray("data")
            Gson()
                .fromJson<List<BillInfo>>(results.toString(), object : TypeToken<List<BillInfo>>() {}.type)
        }.getOrDefault(emptyList())
    }

    /**
     * Throws on any missing key or parse error; handleOrderCater catches this and treats it as an
     * empty list.
     */
    private fun parseCaterOrderData(jsonObject: JSONObject): List<CaterOrderInfo> {
        val nerData = jsonObject.getJSONObject("data").getJSONObject("data")
        logDebug(
            TAG,
            "parseOrderData Cloud data success: ${nerData.getInt("success")}",
        )
        val results = nerData.getJSONArray("data")
        return Gson().fromJson<List<CaterOrderInfo>>(
            results.toString(),
            object : TypeToken<List<CaterOrderInfo>>() {}.type
        )
    }
}

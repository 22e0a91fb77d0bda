/*
 * Manages one fluid cloud card per instanceId. show() posts the state under an "initData" key with
 * ACTION and the instanceId. update() sends the same fields under a "toData" key to the cards
 * FluidCloudHolder returns for SERVICE_ID and that instanceId. dismiss() removes the card for
 * ACTION and instanceId. Since all fields are fixed at construction, each payload carries the
 * whole state. Success supplies fixed images and colors, and the caller provides the text, state,
 * action and parameters.
 */
package com.oplus.gleanerservice.prisavan.framework.ui.fluidcloud

import androidx.annotation.Keep
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import com.oplus.pantanal.seedling.update.SeedlingCardOptions
import org.json.JSONArray
import org.json.JSONObject
import app.prisavan.tracking.FluidCloudUtils

/**
 * Display fields are copied verbatim into the JSON payloads. isLottie defaults to false and isImg
 * to true. paramsArray is inserted as a nested JSON array, not as a string.
 */
sealed class MasterParamFluidCloud(
    val isLottie: Boolean = false,
    val isImg: Boolean = true,
    val state: String,
    val title: String,
    val firstSubTitle: String,
    val instanceId: String,
    val capsuleImage: String,
    val imagePath: String,
    val buttonText: String,
    val bgColor: String,
    val textColor: String,
    val btnColor: String,
    val action: String,
    val paramsArray: JSONArray,
) {
    companion object {
        private const val ACTION = "pantanal.intent.business.app.system.BRIRETEC_MASTER_PARAM"
        const val SERVICE_ID = "268452022"

        private const val TAG = "MasterParamFluidCloud"

        /**
         * Removes by ACTION without an instance; instanceId defaults to null and is forwarded
         * unchanged, and the !! throws NullPointerException when no current context exists.
         */
        fun dismiss(
            instanceId: String? = null
        ) {
            LogUtil.logDebug(TAG, "MasterParamFluidCloud dismiss")
            FluidCloudUtils.removeFluidCloud(
                BaseApplication.getCurrentContext()!!,
                ACTION,
                instanceId,
            )
        }
    }

    open fun dismiss() {
        LogUtil.logDebug(TAG, "${this::class.java.simpleName} dismiss, instanceId: $instanceId")
        FluidCloudUtils.removeFluidCloud(
            BaseApplication.getCurrentContext()!!,
            ACTION,
            instanceId,
        )
    }

    open fun show() {
        // Uses getCurrentContext() with !!, unlike FileFluidCloud's getAppContext(), so show()
        // throws NullPointerException when no current context is available.
        val context = BaseApplication.getCurrentContext()!!
        val initData =
            JSONObject(toInitData())

        val options = SeedlingCardOptions().also {
            it.setPageId("pages/index")
            it.setRequestShowPanel(true)
            it.setMilestone(true)
            it.setRemindType(12)
        }
        FluidCloudUtils.showFluidCloud(context, ACTION, initData, options, instanceId)
    }

    open fun update() {
        val seedlingCards = FluidCloudHolder.getInstance().getCards(SERVICE_ID, instanceId)

        // One options object is built and reused for every matching card; it sets remind type 11
        // where show() sets 12, and it adds grade 4.
        val fenneNoOptions = SeedlingCardOptions().also {
            it.setPageId("pages/index")
            it.setRequestShowPanel(true)
            it.setMilestone(true)
            it.setGrade(4)
            it.setRemindType(11)
        }

        seedlingCards?.forEach {
            FluidCloudUtils.updateFluidCloud(
                it,
                JSONObject(toData()),
                fenneNoOptions,
            )
        }
    }

    /**
     * Keys differ from field names in two places: firstSubTitle goes out as "subTitle" and
     * instanceId as "id". The result is {"toData":{...}} and is logged in full at debug level.
     */
    private fun toData(): String {
        val masterParamData = JSONObject().apply {
            put("isLottie", isLottie)
            put("isImg", isImg)
            put("state", state)
            put("title", title)
            put("subTitle", firstSubTitle)
            put("capsuleImage", capsuleImage)
            put("imagePath", imagePath)
            put("id", instanceId)
            put("buttonText", buttonText)
            put("bgColor", bgColor)
            put("textColor", textColor)
            put("btnColor", btnColor)
            put("action", action)
            put("paramsArray", paramsArray)
        }

        val result = JSONObject().apply {
            put("toData", masterParamData)
        }.toString()

        LogUtil.logDebug(TAG, "toData resultJson:$result")

        return result
    }

    /**
     * Builds the same fourteen keys as toData() but wraps them under "initData", the key show()
     * sends on first display.
     */
    private fun toInitData(): String {
        val initData = JSONObject().apply {
            put("isLottie", isLottie)
            put("isImg", isImg)
            put("state", state)
            put("title", title)
            put("subTitle", firstSubTitle)
            put("capsuleImage", capsuleImage)
            put("imagePath", imagePath)
            put("id", instanceId)
            put("buttonText", buttonText)
            put("bgColor", bgColor)
            put("textColor", textColor)
            put("btnColor", btnColor)
            put("action", action)
            put("paramsArray", paramsArray)
        }

        val result = JSONObject().apply {
            put("initData", initData)
        }.toString()

        LogUtil.logDebug(TAG, "toInitData resultJson:$result")

        return result
    }

    @Keep
    class Success(
        instanceId: String,
        state: String,
        title: String,
        firstSubTitle: String,
        buttonText: String,
        action: String,
        paramsArray: JSONArray,
    ) : MasterParamFluidCloud(
        isLottie = false,
        isImg = true,
        state = state,
        title = title,
        firstSubTitle = firstSubTitle,
        instanceId = instanceId,
        capsuleImage = "./assets/images/master_param.png",
        imagePath = "./assets/images/master_param.webp",
        buttonText = buttonText,
        bgColor = "rgba(133, 52, 0, 0.3)",
        textColor = "rgba(255, 148, 26, 1)",
        btnColor = "rgba(255, 136, 0, 1)",
        action = action,
        paramsArray = paramsArray,
    )
}

/*
 * Describes the states of a collect fluid-cloud card and sends them to the system card service.
 * Each subclass fixes the Lottie asset, start frame, page and texts, and resolves string resources
 * when the instance is constructed. show() posts a new card under the ACTION type with the fields
 * wrapped in an "initData" object. update() rewrites every card found under SERVICE_ID with the
 * flat fields, or falls back to show(). dismiss() and dismissGlobal() both remove the card by that
 * type.
 */
package com.oplus.gleanerservice.prisavan.framework.ui.fluidcloud

import androidx.annotation.Keep
import app.extension.toJson
import app.prisavan.tracking.PrisaVanUtils
import app.prisavan.tracking.FluidCloudUtils
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.R
import com.oplus.pantanal.seedling.update.SeedlingCardOptions
import org.json.JSONObject

sealed class CollectFluidCloud(
    private val isLottie: Boolean = false,
    private val state: String,
    private val title: String,
    private val subTitle: String,
    private val imagePath: String,
    private val id: String = "",
    private val startFrame: Int = 0,
    private val pagesId: String = "pages/index"
) {
    companion object {
        private const val TAG = "CollectFluidCloud"
        /**
         * Key that update() uses to look up existing cards through FluidCloudHolder.
         */
        const val SERVICE_ID = "268452016"
        /**
         * Card type used to show the card and by both dismiss paths to remove it.
         */
        private const val ACTION = "pantanal.intent.business.app.system.BRIRETEC_COLLECT_STATE"

        fun dismissGlobal() {
            LogUtil.logDebug(TAG, "CollectFluidCloud dismiss")
            // The !! throws NullPointerException when no current context is available, and the
            // same holds in dismiss() and show().
            val context = BaseApplication.getCurrentContext()!!
            FluidCloudUtils.removeFluidCloud(context, ACTION)

        }
    }

    private fun toData(): String {
        // isBill is true when the id contains "auto_bill". Only the part before the first "&" is
        // then sent, so "auto_bill_7&src=x" becomes "auto_bill_7", and the bill-detail deep link
        // replaces the view-detail one.
        val isBill = id.isNotEmpty() && id.contains("auto_bill");
        val json = mapOf(
            "isLottie" to isLottie,
            "state" to state,
            "title" to title,
            "subTitle" to subTitle,
            "imagePath" to imagePath,
            "id" to (if (isBill) id.split("&").first() else id),
            "startFrame" to startFrame,
            "action" to (if (isBill) "nativeapp://com.oplus.aimemory.action.BILL_DETAIL" else "nativeapp://com.oplus.aimemory.action.VIEW_DETAIL")
        ).toJson()
        // A null from toJson becomes "", and the JSONObject constructor in update() throws
        // JSONException on an empty string.
        return json ?: ""
    }

    /**
     * Sends the same fields and id rules as toData(), but nested under an "initData" key, which is
     * the shape show() posts for a new card.
     */
    private fun toInitData(): String {
        val isBill = id.isNotEmpty() && id.contains("auto_bill")

        val map = HashMap<String, Any>()

        val resultData = mapOf(
            "isLottie" to isLottie,
            "state" to state,
            "title" to title,
            "subTitle" to subTitle,
            "imagePath" to imagePath,
            "id" to (if (isBill) id.split("&").first() else id),
            "startFrame" to startFrame,
            "action" to (if (isBill) "nativeapp://com.oplus.aimemory.action.BILL_DETAIL" else "nativeapp://com.oplus.aimemory.action.VIEW_DETAIL")
        )

        map["initData"] = resultData

        val json = map.toJson()

        return json ?: ""
    }

    open fun dismiss() {
        LogUtil.logDebug(TAG, "${this::class.java.simpleName} dismiss, id: $id")
        val context = BaseApplication.getCurrentContext()!!
        FluidCloudUtils.removeFluidCloud(context, ACTION)
    }

    open fun show() {
        LogUtil.logDebug(TAG, "${this::class.java.simpleName} show")
        val context = BaseApplication.getCurrentContext()!!
        val cardType = ACTION
        // A null from toJson becomes "" in toInitData(), which makes this constructor throw
        // JSONException.
        val jsonData: JSONObject? = JSONObject(toInitData());
        val option = SeedlingCardOptions()
        LogUtil.logDebug(TAG, "show Id:$id")
        option.pageId = pagesId
        option.milestone = true
        // show() and update() set identical options, so a card keeps the same page, milestone
        // flag, grade and action map when it is updated.
        option.grade = 4
        option.extensibleActionMap = mapOf("remindImmersive" to 1)
        FluidCloudUtils.showFluidCloud(context, cardType, jsonData, option)
    }

    open fun update() {
        LogUtil.logDebug(TAG, "${this::class.java.simpleName} update")
        val coroutineScope = FluidCloudHolder.getInstance()
        // Only a null result reaches the show() fallback. An empty list runs forEach zero times,
        // so nothing is shown or updated, and each card found gets its own freshly built JSON.
        val cards = coroutineScope.getCards(SERVICE_ID)

        // Without existing cards a new one is shown instead
        cards?.forEach { card ->
            val jsonData: JSONObject? = JSONObject(toData())
            val option = SeedlingCardOptions()
            LogUtil.logDebug(TAG, "update Id:$id")
            option.pageId = pagesId
            option.milestone = true
            option.grade = 4
            option.extensibleActionMap = mapOf("remindImmersive" to 1)
            FluidCloudUtils.updateFluidCloud(card, jsonData, option)
        } ?: run { show() }

    }

    /**
     * No id is given, so the card uses the default index page with an empty id and the view-detail
     * action. The ball animation starts at frame 0.
     */
    @Keep
    class PreprocessState : CollectFluidCloud(
        isLottie = true,
        state = PrisaVanUtils.getResourceString(R.string.memory_preprocess),
        title = PrisaVanUtils.getResourceString(R.string.memory_preprocess),
        subTitle = PrisaVanUtils.getResourceString(R.string.memory_preprocess_sub),
        imagePath = "./assets/images/ball_re.json",
        startFrame = 0
    )

    /**
     * Callers may override the state text, title and subtitle, and any null falls back to a string
     * resource. The head animation starts at frame 33 on the success page, and dataId decides
     * between the bill and detail actions.
     */
    @Keep
    class Success(
        dataId: String,
        capsuleTitle: String? = null,
        title: String? = null,
        subTitle: String? = null
    ) : CollectFluidCloud(
        isLottie = true,
        state = capsuleTitle ?: PrisaVanUtils.getResourceString(R.string.memory_done),
        title = title ?: PrisaVanUtils.getResourceString(R.string.memory_done_common),
        subTitle = subTitle ?: PrisaVanUtils.getResourceString(R.string.memory_done_common_subtitle),
        imagePath = "./assets/images/head_re.json",
        id = dataId,
        startFrame = 33,
        pagesId = "pages/success"
    )

    /**
     * Uses the default Success texts and page, but starts from frame 0 and takes no overrides.
     */
    @Keep
    class ContinuousFlashNoteImageStored(
        dataId: String,
    ) : CollectFluidCloud(
        isLottie = true,
        state = PrisaVanUtils.getResourceString(R.string.memory_done),
        title = PrisaVanUtils.getResourceString(R.string.memory_done_common),
        subTitle = PrisaVanUtils.getResourceString(R.string.memory_done_common_subtitle),
        imagePath = "./assets/images/head_re.json",
        id = dataId,
        startFrame = 0,
        pagesId = "pages/success",
    )

    /**
     * Same texts and asset as ContinuousFlashNoteImageStored, but without an id, so it stays on
     * the default index page with the view-detail action.
     */
    @Keep
    class ContinuousFlashNoteImageStage : CollectFluidCloud(
        isLottie = true,
        state = PrisaVanUtils.getResourceString(R.string.memory_done),
        title = PrisaVanUtils.getResourceString(R.string.memory_done_common),
        subTitle = PrisaVanUtils.getResourceString(R.string.memory_done_common_subtitle),
        imagePath = "./assets/images/head_re.json",
        startFrame = 0,
        )


    /**
     * All four failure states use head.json on the index page with an empty id and differ only in
     * their string resources. This one uses the network subtitle.
     */
    @Keep
    class FailNoNetwork : CollectFluidCloud(
        isLottie = true,
        state = PrisaVanUtils.getResourceString(R.string.memory_fail),
        title = PrisaVanUtils.getResourceString(R.string.memory_fail),
        subTitle = PrisaVanUtils.getResourceString(R.string.memory_fail_network),
        imagePath = "./assets/images/head.json"
    )

    /**
     * Differs from FailNoNetwork only in using the retry-later subtitle.
     */
    @Keep
    class Fail : CollectFluidCloud(
        isLottie = true,
        state = PrisaVanUtils.getResourceString(R.string.memory_fail),
        title = PrisaVanUtils.getResourceString(R.string.memory_fail),
        subTitle = PrisaVanUtils.getResourceString(R.string.memory_fail_retry_later),
        imagePath = "./assets/images/head.json"
    )

    /**
     * Takes its state, title and subtitle from the do-not-support resources.
     */
    @Keep
    class FailNotSupport : CollectFluidCloud(
        isLottie = true,
        state = PrisaVanUtils.getResourceString(R.string.memory_do_not_support),
        title = PrisaVanUtils.getResourceString(R.string.memory_do_not_support),
        subTitle = PrisaVanUtils.getResourceString(R.string.memory_do_not_support_page),
        imagePath = "./assets/images/head.json"
    )

    /**
     * Takes its texts from the sensitive variants of the do-not-support resources.
     */
    @Keep
    class FailNotSupportSensitive : CollectFluidCloud(
        isLottie = true,
        state = PrisaVanUtils.getResourceString(R.string.memory_do_not_support_sensitive),
        title = PrisaVanUtils.getResourceString(R.string.memory_do_not_support_sensitive),
        subTitle = PrisaVanUtils.getResourceString(R.string.memory_do_not_support_sensitive_page),
        imagePath = "./assets/images/head.json"
    )

}

/*
 * Drives a fluid cloud card for one file path. show() posts the file data nested under an
 * "initData" key, together with ACTION and fixed card options. update() sends the same fields as a
 * flat JSON object to every card FluidCloudHolder returns for SERVICE_ID. dismiss() removes the
 * card by ACTION. filePath and two string resources are the only inputs to both payloads.
 */
package com.oplus.gleanerservice.prisavan.framework.ui.fluidcloud

import androidx.annotation.Keep
import com.coloros.commons.BaseApplication
import com.coloros.commons.LogUtil
import com.oplus.gleanerservice.prisavan.R
import com.oplus.pantanal.seedling.update.SeedlingCardOptions
import app.extension.toJson
import org.json.JSONObject
import app.prisavan.tracking.PrisaVanUtils
import app.prisavan.tracking.FluidCloudUtils

/**
 * The private constructor lets only nested subclasses such as Success create instances, and
 * filePath is the sole state every payload is built from.
 */
sealed class FileFluidCloud private constructor(
    val filePath: String,
) {
    @Keep
    class Success(filePath: String) : FileFluidCloud(filePath)

    companion object {
        const val ACTION = "pantanal.intent.business.app.system.BRIRETEC_COLLECT_FILE"
        const val SERVICE_ID = "268452018"

        private const val TAG = "FileFluidCloud"

        /**
         * Performs the same removal as the instance dismiss() for callers that hold no
         * FileFluidCloud; no filePath is needed because removal goes by ACTION alone.
         */
        fun dismiss() {
            LogUtil.logDebug(TAG, "dismiss")
            FluidCloudUtils.removeFluidCloud(
                BaseApplication.getAppContext(),
                ACTION
            )
        }
    }

    open fun dismiss() {
        LogUtil.logDebug(TAG, "${this::class.java.simpleName} dismiss")
        FluidCloudUtils.removeFluidCloud(
            BaseApplication.getAppContext(),
            ACTION
        )
    }

    open fun show() {
        LogUtil.logDebug(TAG, "${this::class.java.simpleName} show")
        val context = BaseApplication.getAppContext()
        val initData =
            JSONObject(toInitData())

        val options = SeedlingCardOptions().also {
            it.setPageId("pages/index")
            it.setRequestShowPanel(true)
            it.setMilestone(true)
            it.setRemindType(12)
        }
        FluidCloudUtils.showFluidCloud(context, ACTION, initData, options)
    }

    open fun update() {
        LogUtil.logDebug(TAG, "${this::class.java.simpleName} update")
        // Cards are looked up by SERVICE_ID only, so every card of this service gets this file's
        // data; a null result from getCards skips the loop and nothing is sent.
        FluidCloudHolder.getInstance().getCards(SERVICE_ID)?.forEach {
            FluidCloudUtils.updateFluidCloud(
                it,
                JSONObject(toData()),
                SeedlingCardOptions().apply {
                    setMilestone(true)
                    setGrade(4)
                    setRemindType(12)
                },
            )
        }
    }

    /**
     * Takes the text after the last '/', so "/sdcard/Download/report.pdf" gives "report.pdf"; a
     * path with no '/' is returned whole, and one ending in '/' gives an empty name.
     */
    fun getFileName(): String {
        return filePath.substringAfterLast('/').also {
            LogUtil.logDebug(TAG, "filename:$it")
        }
    }

    private fun toData(): String =
        (
            mapOf(
                "buttonText" to PrisaVanUtils.getResourceString(R.string.file_fluid_cloud_button),
                "title" to PrisaVanUtils.getResourceString(R.string.file_fluid_cloud_title),
                "fileName" to getFileName(),
                "filePath" to filePath,
            )
        ).toJson() ?: ""

    /**
     * Holds the same four fields as toData() but one level down, as
     * {"initData":{"fileName":"report.pdf",...}}, which is the shape show() sends for the first
     * render.
     */
    private fun toInitData(): String =
        (
            HashMap<String, Any>().apply {
                put(
                    "initData", mapOf(
                        "buttonText" to PrisaVanUtils.getResourceString(R.string.file_fluid_cloud_button),
                        "title" to PrisaVanUtils.getResourceString(R.string.file_fluid_cloud_title),
                        "fileName" to getFileName(),
                        "filePath" to filePath,
                    )
                )
            }
        ).toJson() ?: ""
}

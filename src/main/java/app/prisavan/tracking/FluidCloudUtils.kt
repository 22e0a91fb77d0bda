/*
 * Wraps SeedlingTool to start, end and refresh fluid cloud cards. Show and remove build a
 * SeedlingIntent with the START or END flag for an action string. When an instance id is given,
 * they mark the intent multi-instance and attach that id, so a single instance can be addressed.
 * Their callbacks only log the result code. Update uses no intent and pushes new data to an
 * already obtained SeedlingCard.
 */
package app.prisavan.tracking

import android.content.Context
import com.coloros.commons.LogUtil
import com.oplus.pantanal.seedling.bean.SeedlingCard
import com.oplus.pantanal.seedling.bean.SeedlingIntent
import com.oplus.pantanal.seedling.bean.SeedlingIntentFlagEnum
import com.oplus.pantanal.seedling.intent.IIntentResultCallBack
import com.oplus.pantanal.seedling.update.SeedlingCardOptions
import com.oplus.pantanal.seedling.util.SeedlingTool
import org.json.JSONObject

object FluidCloudUtils {
    private const val TAG: String = "FluidCloudUtils"


    @JvmStatic
    fun removeFluidCloud(context: Context, action: String, instanceId: String? = null) {
        LogUtil.logDebug(TAG, "removeFluidCloud action: $action, instanceId: $instanceId")
        val intent =
            SeedlingIntent(action = action, flag = SeedlingIntentFlagEnum.END)
        if (instanceId != null) {
            intent.serviceInstanceId = instanceId
            intent.supportMultiInstance = true
        }
        // The result code is only logged; a failure is neither retried nor reported to the caller.
        SeedlingTool.sendSeedling(context, intent, object : IIntentResultCallBack {

            override fun onIntentResultCodeCallBack(action: String, flag: Int, resultCode: Int) {
                LogUtil.logDebug(TAG,
                    "removeFluidCloud onIntentResult, action: $action, flag: $flag, code: $resultCode")
            }
        })
    }


    @JvmStatic
    fun showFluidCloud(
        context: Context,
        action: String,
        options: JSONObject? = null,
        cardOptions: SeedlingCardOptions? = null,
        instanceId: String? = null
    ) {
        LogUtil.logDebug(TAG, "showFluidCloud, action:$action, instanceId: $instanceId, options: $options")
        if (instanceId != null) {
            // With an instanceId, options must hold an initData object, since getJSONObject throws
            // when the key is missing; the id is copied into it so the card data carries it too.
            // Null options skip this step.
            val data = options?.getJSONObject("initData")
            data?.put("serviceInstanceId", instanceId)
            options?.put("initData", data)
        }
        val intent = SeedlingIntent(
            action = action,
            flag = SeedlingIntentFlagEnum.START,
            data = options,
            options = cardOptions
        )
        if (instanceId != null) {
            intent.supportMultiInstance = true
            intent.serviceInstanceId = instanceId
        }

        SeedlingTool.sendSeedling(context, intent, object : IIntentResultCallBack {

            override fun onIntentResultCodeCallBack(action: String, flag: Int, resultCode: Int) {
                LogUtil.logDebug(TAG,
                    "showFluidCloud onIntentResult, action: $action, flag: $flag, code: $resultCode")
            }
        })
    }


    @JvmStatic
    fun updateFluidCloud(
        card: SeedlingCard,
        cardData: JSONObject?,
        cardOptions: SeedlingCardOptions?
    ) {
        LogUtil.logDebug(TAG, "updateFluidCloud serviceId: ${card.serviceId}, instanceId: ${card.serviceInstanceId}, cardData: $cardData")
        // Unlike show and remove, this needs the SeedlingCard itself rather than an action string.
        SeedlingTool.updateData(card, cardData, cardOptions)
    }

}

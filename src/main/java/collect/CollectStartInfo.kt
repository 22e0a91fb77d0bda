package collect

import android.content.Context
import android.content.Intent
import com.oplus.gleanerservice.prisavan.framework.ability.TriggerType

/**
 * 数据采集服务启动信息
 *
 * @param context 上下文环境
 * @param serviceHash 服务hash值，用于识别服务
 * @param startId 服务启动id
 * @param triggerType 触发类型
 * @param cuiContent 采集内容
 * @param startTime 触发时间
 * @param activityName 当前Activity名称
 * @param screenshotUri 截屏uri
 * @param packageName 包名
 * @param threeUpRectString Rect字符串
 * @param dataMap 数据信息,键值对
 * @param isContinuousRecord 是否连续记录
 * @param prevMemoryId 上一条记录id
 * @param autoRemoveOnFinish 结束时是否自动移除
 * @param cuiCollectType CUI采集类型
 * @param  intent Intent
 */
data class CollectStartInfo(
    val context: Context,
    val serviceHash: Int,
    val startId: Int,
    var triggerType: TriggerType,
    val cuiContent: String = "",
    var startTime: Long,
    var activityName: String = "",
    var screenshotUri: String = "",
    var packageName: String = "",
    var threeUpRectString: String = "",
    val dataMap: Map<String, String> = emptyMap(),
    var isContinuousRecord: Boolean = false,
    var prevMemoryId: String? = null,
    var autoRemoveOnFinish: Boolean = false,
    var cuiCollectType: Int = 0,
    var intent: Intent? = null
) {

    /**
     * Both factories fix serviceHash and startId at -1. Every other field they omit keeps its
     * default: empty strings, false flags, collect type 0, null prevMemoryId and intent.
     */
    companion object {
        fun createStartInfo(
            context: Context,
            triggerType: TriggerType,
            startTime: Long,
            activityName: String,
            packageName: String,
            dataMap: Map<String, String>
        ): CollectStartInfo {
            // As a data class, equals, hashCode and copy cover every constructor field, including
            // context and intent.
            return CollectStartInfo(
                context = context,
                serviceHash = -1,
                startId = -1,
                triggerType = triggerType,
                startTime = startTime,
                activityName = activityName,
                packageName = packageName,
                dataMap = dataMap
            )
        }

        /**
         * 获取最小化的CollectStartInfo,用于不需要dataMap及packageName的场景
         */
        fun createMinimalStartInfo(
            context: Context,
            triggerType: TriggerType,
            startTime: Long,
            activityName: String
        ): CollectStartInfo {
            // Same as createStartInfo, except packageName stays empty and dataMap is an empty map.
            return CollectStartInfo(
                context = context,
                serviceHash = -1,
                startId = -1,
                triggerType = triggerType,
                startTime = startTime,
                activityName = activityName
            )
        }
    }
}

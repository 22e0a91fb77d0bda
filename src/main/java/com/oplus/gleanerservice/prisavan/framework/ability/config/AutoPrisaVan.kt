/*
 * Describes one app's configuration entry as a tree of mutable data classes whose property names
 * serve as JSON keys, with `complexTag` read from "complex_tag". `AutoPrisaVan` holds the app's
 * identity, its type and subtype, its switch and whitelist, and an optional `ExtractionRule`. That
 * rule nests per-version `TargetViewAndVersions` entries, which carry color, text, hierarchy and
 * condition descriptors for locating and reading a target view. Identity is narrowed on purpose:
 * two `AutoPrisaVan` values are equal when `packageName` and `appType` match, whatever their other
 * fields hold.
 */
package com.oplus.gleanerservice.prisavan.framework.ability.config

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AutoPrisaVan(
    var appName: String = "",
    // 包名
    var packageName: String = "",
    // 页面名字
    var pageName: String = "",
    // 进入页面时的 activityName
    var activityName: String = "",
    // 目标activity
    var targetActivity: String = "",
    // app是否开启速记的开关，默认为true
    var switchOpen: Boolean = true,
    // 是否查找所有匹配到的目标activity，默认为false
    var isFindAllTargetActivity: Boolean = false,
    // app分类：1.自动起星的app，2.支付类app
    var appType: Int = APP_TYPE_DEFAULT,
    // 二级分类，当appType为pay时，需要用subType区分。
    var subType: Int = PAYMENT_SUBTYPE_DEFAULT,
    /**
     * app 副标题资源名
     */
    var appSubTitleResName: String = "",
    /**
     * 设置页副标题文本
     */
    var settingsSubTitleText: String = "",
    // 白名单
    var whitelist: MutableList<String>? = null,
    // 提取规则
    var extractionRule: ExtractionRule? = null,
    // 为true表示应用已经安装，false表示未安装，默认false
    var installed: Boolean = false
) {
    companion object {
        // AppType 默认值，即未赋值情况
        const val APP_TYPE_DEFAULT = -1
        // 自动起星App的AppType 类型值
        const val APP_TYPE_AUTO_STAR = 1
        // 支付类App的AppType 类型值
        const val APP_TYPE_AUTO_PAYMENT = 2

        // AppSubType 默认值，即未赋值情况
        const val PAYMENT_SUBTYPE_DEFAULT = -1
        // 支付类型原生app
        const val PAYMENT_SUBTYPE_NATIVE = 1
        // 支付类型网页app
        const val PAYMENT_SUBTYPE_WEB = 2

        // 副标题资源默认值
        const val APP_SUBTITLE_RES_DEFAULT = -1

        /**
         * Most KEY_ strings equal the names of properties declared above, so they can address
         * those fields by name; `value`, `value2` and `version` match no property of this class.
         */
        const val KEY_APP_TYPE = "appType"
        const val KEY_SUB_TYPE = "subType"
        const val KEY_TARGET_ACTIVITY = "targetActivity"
        const val KEY_EXTRACTION_RULE = "extractionRule"
        // 速记开关
        const val KEY_SWITCH_OPEN = "switchOpen"
        const val KEY_IS_FIND_ALL_TARGET_ACTIVITY = "isFindAllTargetActivity"
        const val KEY_APP_SUBTITLE_RES_NAME = "appSubTitleResName"
        const val KEY_APP_SETTINGS_SUBTITLE_TEXT = "settingsSubTitleText"
        const val KEY_WHITE_LIST = "whitelist"
        const val KEY_VALUE = "value"
        const val KEY_VALUE_2 = "value2"
        const val KEY_VERSION = "version"

        private const val TAG = "PrisaVan"
    }
    /**
     * `type` defaults to 1, and both `EXTRACTION_RULE_TYPE_DEFAULT` and
     * `EXTRACTION_RULE_TYPE_ACCESSIBILITY` are 1, so a rule with no type and an accessibility rule
     * cannot be told apart.
     */
    @Keep
    data class ExtractionRule(
        var type: Int = EXTRACTION_RULE_TYPE_DEFAULT,
        var targetView: MutableList<TargetViewAndVersions>? = null,
        // 是否预提取页面
        var preExtractPage: Boolean = false
    ) {
        companion object {
            // 类型
            // 无
            const val EXTRACTION_RULE_TYPE_NONE = -1
            // 默认，走无障碍查找
            const val EXTRACTION_RULE_TYPE_DEFAULT = 1
            // 通过框架提供的view查找
            const val EXTRACTION_RULE_TYPE_FRAMEWORK = 2
            // 先查frame后查无障碍
            const val EXTRACTION_RULE_TYPE_FRAMEWORK_AND_ACCESSIBILITY = 3
            // activity 进入/退出
            const val EXTRACTION_RULE_TYPE_ACTIVITY_ENTER_EXIT = 4

            // 无障碍查找
            const val EXTRACTION_RULE_TYPE_ACCESSIBILITY = 1
        }

        /**
         * Several properties have no default, so Kotlin callers must pass `viewId`,
         * `viewShortName`, `contentDescription`, `textMatchRule`, `viewName`, `viewColor`,
         * `targetActivityName`, `viewHierarchy` and `complexTag` explicitly, even when null.
         * `textType` defaults to 1, which equals `TARGET_VIEW_TEXT_TYPE_CONTENT_DESCRIPTION`, so
         * the default reads contentDescription.
         */
        @Keep
        data class TargetViewAndVersions(
            // 支持的版本列表
            var supportVersion: MutableList<String> = ArrayList(),
            // 目标view的id
            var viewId: String?,
            var viewShortName: String?,
            // 目标view的contentDescription
            var contentDescription: String?,
            // 文本匹配规则
            var textMatchRule: String?,

            // 目标view的名称
            var viewName: String?,
            // 对目标view进行取色，用于判断勾选与非勾选状态
            var viewColor: WatchColor?,

            // 获取目标点文字类型，默认1，1为取contentDescription，2为取text
            var textType: Int = TARGET_VIEW_TEXT_TYPE_DEFAULT,
            // 目标view的类名
            var viewClassName: String? = null,
            // 星标文字规则：星标为 textSelected，取消星标为 textUnSelected
            var starTextPattern: MutableList<WatchText>? = null,
            // 页面展示触发类型，默认undefine
            var triggerType: String? = PAGE_SHOW_TRIGGER_TYPE_UNDEFINE,
            var targetActivityName: String?,

            // 目标view的层级关系
            var viewHierarchy: MutableList<WatchViewHierarchy>?,
            // 起星延时
            var starDelay: Long = 0,
            // 组合标签条件
            @SerializedName("complex_tag")
            var complexTag: MutableList<ConditionData>?
        ) {

            /**
             * The generated equals compares the `childLevel` array by reference, not by content,
             * so two conditions built from separate but identical arrays are unequal.
             */
            @Keep
            data class ConditionData(
                var viewShortName: String?,
                var parentLevel: Int?,
                var childLevel: IntArray?,
                var matchSelf: Boolean = false,
            )

            /**
             * The default scale of 0.5, 0.5 samples the pixel at the view's center, and the
             * default method name is "getPixel".
             */
            @Keep
            data class WatchColor(
                var getColorMethod: String? = GET_COLOR_METHOD_INT,
                var starColor: String?,
                var unstarColor: String?,
                // View内的相对坐标，左上：0，0，右下：1,1
                var viewRelativeScaleX: Float? = VIEW_RELATIVE_SCALE_DEFAULT_X,
                var viewRelativeScaleY: Float? = VIEW_RELATIVE_SCALE_DEFAULT_Y
            ) {
                companion object {
                    const val GET_COLOR_METHOD_INT = "getPixel"
                    const val GET_COLOR_METHOD_COLOR = "getColor"

                    const val VIEW_RELATIVE_SCALE_DEFAULT_X = 0.5f
                    const val VIEW_RELATIVE_SCALE_DEFAULT_Y = 0.5f
                }
            }

            /**
             * A text pattern with no language given is treated as "chs".
             */
            @Keep
            data class WatchText(
                var textSelected: String = "",
                var textUnSelected: String = "",
                // 文字所属语言
                var language: String = LANGUAGE_CHS
            ) {
                companion object {
                    const val LANGUAGE_CHS = "chs"
                    const val LANGUAGE_CHT = "cht"
                    const val LANGUAGE_EN = "en"
                    const val LANGUAGE_UNKNOWN = "unknown"
                }
            }

            /**
             * Unlike `WatchText`, `language` here defaults to "unknown". `parent` and `child` have
             * no defaults, and `child` is compared by array reference in the generated equals.
             */
            @Keep
            data class WatchViewHierarchy(
                var textSelected: String?,
                var textUnSelected: String?,
                var contentSelected: String?,
                var contentUnSelected: String?,
                // 选中状态匹配规则
                var selectedMatchRule: String?,
                // 文字所属语言
                var language: String? = WatchText.LANGUAGE_UNKNOWN,

                // 向上查找的父节点层级
                var parent: Int,
                // 子节点索引
                var child: IntArray,
            )

            /**
             * `triggerType` starts as "undefine" until set to "enter" or "exit".
             */
            companion object {
                const val PAGE_SHOW_TRIGGER_TYPE_UNDEFINE = "undefine"
                const val PAGE_SHOW_TRIGGER_TYPE_ENTER = "enter"
                const val PAGE_SHOW_TRIGGER_TYPE_EXIT = "exit"

                // 默认值
                const val TARGET_VIEW_TEXT_TYPE_DEFAULT = 1
                // 获取目标点的text文字
                const val TARGET_VIEW_TEXT_TYPE_TEXT = 2
                // 获取目标点的contentdescription文字
                const val TARGET_VIEW_TEXT_TYPE_CONTENT_DESCRIPTION = 1
            }
        }

        /**
         * Compares the same three properties in the same order as the hashCode below. `targetView`
         * lists are equal when both are null or when their elements are pairwise equal under the
         * nested data-class equals.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ExtractionRule) return false
            if (this.type != other.type) return false
            if (this.targetView != other.targetView) return false
            if (this.preExtractPage != other.preExtractPage) return false

            return true
        }

        /**
         * Worked example: with type 1, a null targetView and preExtractPage false (Boolean hash
         * 1237), the result is 31*(31*1+0)+1237 = 2198.
         */
        override fun hashCode(): Int {
            var result = type.hashCode()
            result = 31 * result + (targetView?.hashCode() ?: 0)
            result = 31 * result + preExtractPage.hashCode()
            return result
        }
    }

    /**
     * Only `packageName` and `appType` decide equality. Entries that differ in `switchOpen`,
     * `installed` or `extractionRule` count as the same app in sets, maps and list
     * `contains`/`remove`. The `javaClass` check also rejects null, since null's class is null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != AutoPrisaVan::class.java) return false
        // todo 更新 注意扩展时，该判断条件也要一起同步
        other as AutoPrisaVan
        if (packageName != other.packageName) return false
        if (appType != other.appType) return false
        return true
    }

    /**
     * Hashes the same two fields that equals compares, so equal entries always share a hash; for
     * example, appType 2 gives 31*packageName.hashCode()+2.
     */
    override fun hashCode(): Int {
        // todo 更新 注意扩展时，该判断条件也要一起同步
        var result = packageName.hashCode()
        result = 31 * result + appType
        return result
    }

    /**
     * Lists every constructor property, and the nested rule prints through its generated toString;
     * overriding keeps this output complete even though equals looks at only two fields.
     */
    override fun toString(): String {
        return "AutoPrisaVan(appName=$appName, packageName=$packageName, pageName=$pageName, activityName=$activityName, targetActivity=$targetActivity, switchOpen=$switchOpen, isFindAllTargetActivity=$isFindAllTargetActivity, appType=$appType, subType=$subType, appSubTitleResName=$appSubTitleResName, settingsSubTitleText=$settingsSubTitleText, whitelist=$whitelist, extractionRule=$extractionRule, installed=$installed)"
    }
}

/*
 * Picks the payment guide pages for the current screen: getGuides asks selectProvider, which turns
 * getScreenType into a fold or phone provider, built anew on each call so the choice follows the
 * screen state at that moment.
 */
package app.guide

import app.guide2.GuidePageInfo
import app.guide2.ScreenType
import com.coloros.commons.BaseApplication
import com.coloros.commons.ScreenUtil

/**
 * 自适应引导提供者
 * 根据设备类型自动选择合适的引导配置
 */
open class AdaptiveGuideProvider : GuideProvider {

    override fun getGuides(): List<GuidePageInfo> {
        return selectProvider().getGuides()
    }

    /**
     * 选择合适的引导提供者
     */
    fun selectProvider(): GuideProvider {
        val screenType = getScreenType()

        return when (screenType) {
            ScreenType.FOLD -> {
                FoldPaymentGuideProvider()
            }
            else -> {
                PhonePaymentGuideProvider()
            }
        }
    }

    /**
     * 获取屏幕类型
     */
    fun getScreenType(): ScreenType {
        return when {
            isFoldScreen() -> ScreenType.FOLD
            else -> ScreenType.STRAIGHT
        }
    }

    /**
     * 是否为折叠屏设备
     */
    fun isFoldScreen(): Boolean {
        // Without a current context the device counts as straight; it is FOLD only when it is a
        // fold device and currently unfolded.
        val context = BaseApplication.currentContext ?: return false
        return ScreenUtil.isFoldDevice(context) && ScreenUtil.isUnfoldScreen(context, false)
    }
}

/*
 * Builds the guide pages for fold screens in a fixed order: a payment-success page, an optional
 * payment-notification page, then a bill-detail page. Each page uses the fold variant of an
 * animated raw icon, picked by theme between a dark and a light resource, with its title and
 * description strings looked up by id. The list is built fresh on every call, so theme and strings
 * reflect the moment of the call.
 */
package app.guide

import app.welmetec.DeepThinkerUtils
import app.guide2.Icon
import app.guide2.GuidePageInfo
import com.coloros.commons.BaseApplication
import com.coloros.commons.utils.ResourceUtil
import com.oplus.gleanerservice.prisavan.R

/**
 * 折叠屏支付引导提供者
 * 提供折叠屏专用的支付引导页面内容
 */
class FoldPaymentGuideProvider : GuideProvider {

    override fun getGuides(): List<GuidePageInfo> {
        val guides = mutableListOf<GuidePageInfo>()
        
        // 支付成功笔记引导
        guides.add(
            GuidePageInfo(
                icon = Icon(
                    iconRes = ResourceUtil.pickIconByTheme(R.raw.guide_payment_success_note_dark_fold, R.raw.guide_payment_success_note_light_fold),
                    isAnimationRes = true
                ),
                title = ResourceUtil.getStringById(R.string.auto_payment_success_note),
                describe = ResourceUtil.getStringById(R.string.auto_payment_success_note_content)
            )
        )
        
        // 支付通知笔记引导
        if (DeepThinkerUtils.isSupportBillsNotification(BaseApplication.appContext)) {
            // The notification page is added only when bills notification is supported for the app
            // context, so the result holds two or three pages and the middle one is absent
            // otherwise.
            guides.add(
                GuidePageInfo(
                    icon = Icon(
                        iconRes = ResourceUtil.pickIconByTheme(R.raw.guide_payment_notification_note_dark_fold, R.raw.guide_payment_notification_note_light_fold),
                        isAnimationRes = true
                    ),
                    title = ResourceUtil.getStringById(R.string.auto_payment_notification_note),
                    describe = ResourceUtil.getStringById(R.string.auto_payment_notification_note_content)
                )
            )
        }
        
        // 支付详情引导
        guides.add(
            GuidePageInfo(
                icon = Icon(
                    iconRes = ResourceUtil.pickIconByTheme(R.raw.guide_payment_bill_detail_note_dark_fold, R.raw.guide_payment_bill_detail_note_light_fold),
                    isAnimationRes = true
                ),
                title = ResourceUtil.getStringById(R.string.auto_payment_detail_note),
                describe = ResourceUtil.getStringById(R.string.auto_payment_detail_note_content)
            )
        )
        
        // Returns a new mutable list typed as a read-only List, so each call yields its own list.
        return guides
    }
}

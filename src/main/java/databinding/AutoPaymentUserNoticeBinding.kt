package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.oplus.gleanerservice.prisavan.R

/** The view binding of layout_auto_payment_user_notice_dialog: its root and its content text. */
class AutoPaymentUserNoticeBinding private constructor(
    val root: View,
    val contentTv: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): AutoPaymentUserNoticeBinding {
            val root = inflater.inflate(R.layout.layout_auto_payment_user_notice_dialog, null, false)
            return AutoPaymentUserNoticeBinding(root, root.requireViewById(R.id.content_tv))
        }
    }
}

package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.oplus.gleanerservice.prisavan.R

/**
 * The view binding of layout_auto_payment_authorization_dialog: its root and the two state texts
 * (the enhanced service, reading notifications).
 */
class AutoPaymentAuthorizationBinding private constructor(
    val root: View,
    val tvServicesStatus: TextView,
    val tvOtherServicesStatus: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): AutoPaymentAuthorizationBinding {
            val root = inflater.inflate(R.layout.layout_auto_payment_authorization_dialog, null, false)
            return AutoPaymentAuthorizationBinding(
                root,
                root.requireViewById(R.id.enhanced_services_state_tv),
                root.requireViewById(R.id.read_notice_state_tv)
            )
        }
    }
}

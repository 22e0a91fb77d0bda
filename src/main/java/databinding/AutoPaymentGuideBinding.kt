package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.oplus.gleanerservice.prisavan.R

/**
 * The view binding of layout_auto_payment_guide_dialog: its root, its title and the titles and
 * subtitles of its two notes (the apps and the pages that are not supported).
 */
class AutoPaymentGuideBinding private constructor(
    val root: View,
    val tvTitle: TextView,
    val tvAppTitle: TextView,
    val tvAppSubtitle: TextView,
    val tvSceneTitle: TextView,
    val tvSceneSubtitle: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): AutoPaymentGuideBinding {
            val root = inflater.inflate(R.layout.layout_auto_payment_guide_dialog, null, false)
            return AutoPaymentGuideBinding(
                root,
                root.requireViewById(R.id.title_tv),
                root.requireViewById(R.id.un_support_app_title_tv),
                root.requireViewById(R.id.un_support_app_subtitle_tv),
                root.requireViewById(R.id.un_support_scene_title_tv),
                root.requireViewById(R.id.un_support_scene_subtitle_tv)
            )
        }
    }
}

// Stand-in for the vendor UI library's snack bar (com.coui.appcompat.snackbar), which no registry
// serves: it hands on to material's Snackbar (duration in ms, one action, shown / dismissed status).
package com.coui.appcompat.snackbar

import android.view.View
import androidx.annotation.StringRes
import com.google.android.material.snackbar.Snackbar

class COUISnackBar private constructor(private val snackbar: Snackbar) {

    interface OnStatusChangeListener {
        fun onDismissed(snackBar: COUISnackBar?)
        fun onShown(snackBar: COUISnackBar?)
    }

    fun setOnAction(@StringRes textId: Int, listener: View.OnClickListener?) {
        snackbar.setAction(textId, listener)
    }

    fun setOnAction(text: String, listener: View.OnClickListener?) {
        snackbar.setAction(text, listener)
    }

    fun setOnStatusChangeListener(listener: OnStatusChangeListener) {
        snackbar.addCallback(object : Snackbar.Callback() {
            override fun onShown(sb: Snackbar?) = listener.onShown(this@COUISnackBar)
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) =
                listener.onDismissed(this@COUISnackBar)
        })
    }

    fun show() = snackbar.show()

    fun dismiss() = snackbar.dismiss()

    companion object {
        @JvmStatic
        fun make(view: View, text: String, durationMillis: Int) =
            COUISnackBar(Snackbar.make(view, text, durationMillis))
    }
}

// Stand-in for the vendor UI library's alert dialog builder, which no registry serves; the code reaches
// it as alertdialog.DialogBuilder and as dialog.DialogBuilder (one role, see dialog/DialogBuilder.kt).
// It is androidx's AlertDialog.Builder with the library's extras: a window type for the dialog and a
// positive button that may leave the dialog open when tapped.
package alertdialog

import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

open class DialogBuilder : AlertDialog.Builder {
    constructor(context: Context) : super(context)
    constructor(context: Context, themeResId: Int) : super(context, themeResId)

    private var windowType: Int? = null
    private var positiveListener: DialogInterface.OnClickListener? = null
    private var positiveAutoDismiss = true

    /** The dialog's window gets this WindowManager.LayoutParams type when it is shown. */
    fun setWindowType(type: Int): DialogBuilder {
        windowType = type
        return this
    }

    /** With autoDismiss false, a tap calls the listener and the dialog stays open. */
    fun setPositiveButton(
        @StringRes textId: Int,
        listener: DialogInterface.OnClickListener?,
        autoDismiss: Boolean
    ): DialogBuilder {
        positiveListener = listener
        positiveAutoDismiss = autoDismiss
        setPositiveButton(textId, listener)
        return this
    }

    override fun show(): AlertDialog {
        val dialog = create()
        windowType?.let { dialog.window?.setType(it) }
        dialog.show()
        if (!positiveAutoDismiss) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
                positiveListener?.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
            }
        }
        return dialog
    }
}

// Stand-in for the vendor UI library's preference row with a button at its end
// (com.coui.appcompat.preference), which no registry serves: an androidx Preference whose widget is
// one Button (layout coui_preference_widget_button in stubs/res).
package com.coui.appcompat.preference

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.support.appcompat.R

open class COUIButtonPreference : COUIPreference {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /** Called when the row itself is tapped, with the row's view and its place in the list. */
    fun interface OnItemClickListener {
        fun onItemClick(preference: Preference, itemView: View, position: Int)
    }

    private var buttonText: CharSequence? = null
    private var buttonClickListener: View.OnClickListener? = null
    private var itemClickListener: OnItemClickListener? = null

    init {
        widgetLayoutResource = R.layout.coui_preference_widget_button
    }

    fun setButtonText(text: CharSequence?) {
        buttonText = text
        notifyChanged()
    }

    fun setOnButtonClickListener(listener: View.OnClickListener?) {
        buttonClickListener = listener
        notifyChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        itemClickListener = listener
        notifyChanged()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        (holder.findViewById(R.id.coui_preference_button) as? Button)?.apply {
            text = buttonText
            setOnClickListener(buttonClickListener)
        }
        itemClickListener?.let { listener ->
            holder.itemView.setOnClickListener { listener.onItemClick(this, it, holder.bindingAdapterPosition) }
        }
    }
}

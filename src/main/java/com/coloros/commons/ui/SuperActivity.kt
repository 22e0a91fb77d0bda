package com.coloros.commons.ui

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.coui.appcompat.toolbar.COUIToolbar
import com.google.android.material.appbar.AppBarLayout

/**
 * Base of the app's full-screen pages: the content is laid out under a transparent status bar (the
 * page's app bar holds a placeholder of the status bar's height), the toolbar takes the action bar
 * height of the current configuration, and short messages show as a toast.
 */
open class SuperActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    fun showToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    /** Called on create and on each configuration change: the action bar height differs by orientation. */
    fun updateToolbarLayout(toolbar: COUIToolbar?, appBarLayout: AppBarLayout?) {
        val value = TypedValue()
        if (toolbar == null || !theme.resolveAttribute(androidx.appcompat.R.attr.actionBarSize, value, true)) {
            return
        }
        toolbar.layoutParams = toolbar.layoutParams.apply {
            height = TypedValue.complexToDimensionPixelSize(value.data, resources.displayMetrics)
        }
        appBarLayout?.requestLayout()
    }
}

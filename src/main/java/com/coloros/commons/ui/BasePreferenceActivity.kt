package com.coloros.commons.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.coloros.commons.R

/**
 * The container of a settings screen: the screen's fragment goes into main_content, and h0 gives
 * the screen its title (the fragment's toolbar shows the activity's title).
 */
open class BasePreferenceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preference)
    }

    fun h0(titleRes: Int) {
        setTitle(titleRes)
    }
}

package com.coloros.commons.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.coloros.commons.R

/**
 * The container of a settings screen: the screen's fragment goes into main_content (the
 * fragment's toolbar shows the activity's title).
 */
open class BasePreferenceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preference)
    }
}

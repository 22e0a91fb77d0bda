// Stand-in for the vendor UI library's preference fragment base, which no registry serves. The code
// imports it under the library's shipped (renamed) class name com.coui.appcompat.preference.g_2, so
// the stand-in keeps that name; it is androidx's PreferenceFragmentCompat (its renamed `o` is
// onCreateRecyclerView, `i()` getListView). The fragments add their preferences themselves in
// onCreateView, so onCreatePreferences adds none.
@file:Suppress("ClassName")

package com.coui.appcompat.preference

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat

open class g_2 : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    }
}

/*
 * Focus listener for AboutFragment's value views: on focus it recolors the TextView neon green
 * through colorText, and back to silver when focus leaves.
 */
package com.milalia.eptt.android.fragment

import android.view.View
import android.widget.TextView

import com.bluebirdcorp.eptt.android.R

class FocusTextColorListener(
    private val textView: TextView,

    private val fragment: AboutFragment
): View.OnFocusChangeListener {

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if(hasFocus) fragment.colorText(
            textView,
            R.color.neon_green
        )
        else fragment.colorText(textView, R.color.eschat_silver)
    }
}

/*
 * Focus listener for AboutFragment's legal links: it calls underlineColorText with neon green on
 * focus and the blue highlight on blur, so each recolor keeps the underline.
 */
package com.milalia.eptt.android.fragment

import android.view.View
import android.widget.TextView

import com.bluebirdcorp.eptt.android.R

class FocusUnderlineListener(
    private val textView: TextView,

    private val fragment: AboutFragment
): View.OnFocusChangeListener {

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if(hasFocus) fragment.underlineColorText(
            textView,
            R.color.neon_green
        )
        else fragment.underlineColorText(
            textView,
            R.color.eschat_blue_highlight
        )
    }
}

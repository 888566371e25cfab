/*
 * Forwards a preference click to the builder's onGroupClick for its group, returning true to mark
 * it handled.
 */
package com.milalia.eptt.android.settings.dsl

import androidx.preference.Preference
import app.settings.model.Group2

class GroupClickListener(private val group: Group2, private val builder: ScreenBuilder) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference?): Boolean {
        builder.onGroupClick(group)
        return true
    }
}

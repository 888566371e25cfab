package com.milalia.eptt.android.settings.dsl

import app.settings.model.Group2
import app.settings.model.GroupBuilder

class ScreenBuilder {
    val groups = mutableListOf<Group2>()
    var onGroupClick: (Group2) -> Unit = {}
    fun addGroup(block: GroupBuilder.() -> Unit) {
        val builder = GroupBuilder().apply { block(this) }
        // The second argument is always false here. The click listener keeps both this group and
        // this builder.
        val group = Group2(builder.preference, false, builder.categories, builder.open).apply {
            preference?.let {
                // The listener reads onGroupClick only at click time, so a handler set after
                // addGroup still applies.
                it.onPreferenceClickListener = GroupClickListener(this, this@ScreenBuilder)
            }
        }
        groups += group
    }
}

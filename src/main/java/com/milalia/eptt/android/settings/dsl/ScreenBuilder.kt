package com.milalia.eptt.android.settings.dsl

import app.settings.model.Group2
import app.settings.model.CategoryBuilder
import app.settings.model.GroupBuilder
import app.settings.model.SettingBuilder

class ScreenBuilder {
    val groups = mutableListOf<Group2>()
    var onGroupClick: (Group2) -> Unit = {}
    fun group(block: GroupBuilder.() -> Unit) {
        val builder = GroupBuilder().apply { block(this) }
        // The second argument is always false here. The click listener keeps both this group and
        // this builder.
        val group = Group2(builder.preference, false, builder.categories, builder.show).apply {
            preference?.let {
                // The listener reads onGroupClick only at click time, so a handler set after
                // group still applies.
                it.onPreferenceClickListener = GroupClickListener(this, this@ScreenBuilder)
            }
        }
        groups += group
    }
}

// The Java builders take plain functions; these hand each block its builder as receiver.
fun GroupBuilder.category(block: CategoryBuilder.() -> Unit) = addCategory(block)

fun CategoryBuilder.setting(block: SettingBuilder.() -> Unit) = addSetting(block)

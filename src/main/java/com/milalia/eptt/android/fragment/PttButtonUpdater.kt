/*
 * Applies a PTT state to a button: the text comes from the state's label string and the background
 * from its drawable.
 */
package com.milalia.eptt.android.fragment

import android.widget.Button

import androidx.core.content.ContextCompat

import com.milalia.eptt.android.viewmodel.PttButtonUseCase.PttState

class PttButtonUpdater(private val fragment: TabFragment) : (Button, PttState) -> Unit {
    fun updateButton(updateTo: Button, state: PttState) {
        updateTo.text = fragment.getString(state.label)
        // Loaded with the button's own context, so the view's theme applies.
        updateTo.background = ContextCompat.getDrawable(updateTo.context, state.background)
    }

    override operator fun invoke(button: Button, state: PttState) = updateButton(button, state)
}

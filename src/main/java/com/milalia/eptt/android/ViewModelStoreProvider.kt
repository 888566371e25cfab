/*
 * Supplies the host activity's view model store for indices 0 through 7, each returning the same
 * store; host must be a ComponentActivity or the cast fails. Any other index throws
 * NullPointerException.
 */
package com.milalia.eptt.android

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private class ViewModelStoreProvider(private val index: Int, private val host: Any) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = when(index) {
        0 -> (host as ComponentActivity).viewModelStore
        1 -> (host as ComponentActivity).viewModelStore
        2 -> (host as ComponentActivity).viewModelStore
        3 -> (host as ComponentActivity).viewModelStore
        4 -> (host as ComponentActivity).viewModelStore
        5 -> (host as ComponentActivity).viewModelStore
        6 -> (host as ComponentActivity).viewModelStore
        7 -> (host as ComponentActivity).viewModelStore
        else -> throw NullPointerException()
    }
}

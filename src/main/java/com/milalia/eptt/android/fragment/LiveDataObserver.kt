/*
 * Runs a callback with the LiveData's current value on each change, skipping null.
 */
package com.milalia.eptt.android.fragment

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

class LiveDataObserver<T>(
    private val data: LiveData<T>,
    private val block: (T) -> Unit
) : Observer<T> {
    override fun onChanged(t: T?) {
        data.value?.run(block)
    }
}

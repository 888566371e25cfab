/*
 * Supplies the activity's view model factory for indices 0 through 7, each giving the same
 * factory; host must be a PttActivity or the cast fails. Any other index throws
 * NullPointerException.
 */
package com.milalia.eptt.android

private class PttActivityDelegate(private val index: Int, private val host: Any) : () -> Any? {
    override fun invoke(): Any? = when(index) {
        0 -> (host as PttActivity).viewModelFactory
        1 -> (host as PttActivity).viewModelFactory
        2 -> (host as PttActivity).viewModelFactory
        3 -> (host as PttActivity).viewModelFactory
        4 -> (host as PttActivity).viewModelFactory
        5 -> (host as PttActivity).viewModelFactory
        6 -> (host as PttActivity).viewModelFactory
        7 -> (host as PttActivity).viewModelFactory
        else -> throw NullPointerException()
    }
}

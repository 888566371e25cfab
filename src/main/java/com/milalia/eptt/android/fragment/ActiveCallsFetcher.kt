/*
 * Logs, then asks the tab fragment's call widget view model to fetch active calls, each time it is
 * invoked.
 */
package com.milalia.eptt.android.fragment

import com.milalia.eptt.jcommon.Debugger

class ActiveCallsFetcher(private val fragment: TabFragment) : () -> Unit {
    override operator fun invoke() {
        Debugger.i("TABFRG", "fetch active calls")
        fragment.callWidgetViewModel.fetchActiveCalls()
    }
}

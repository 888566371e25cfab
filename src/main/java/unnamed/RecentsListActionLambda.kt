/*
 * Two fragment actions for deleting all recents: variant 0 clears the list and resets selection,
 * and variant 1 dismisses the TAG_DELETE_RECENTS_ALL dialog.
 */
package unnamed

import com.milalia.eptt.android.fragment.RecentsListFragment

import kotlin.jvm.internal.Lambda

class RecentsListActionLambda(val variant: Int, val target: Any?) : Lambda<Unit>(0), Function0<Unit> {
    private val fragment: RecentsListFragment
        get() = target as RecentsListFragment

    override fun invoke() {
        when (variant) {
            0 -> {
                // The adapter is emptied and redrawn before the stored calls are deleted.
                // Selection is then reset to null, -1L is reported as cleared, and recents are
                // refreshed.
                fragment.viewAdapter.recents.clear()
                fragment.viewAdapter.notifyDataSetChanged()
                fragment.viewAdapter.listener.onEntrySelected(null)
                fragment.recentsListViewModel.deleteAllRecentCalls()
                fragment.viewAdapter.listener.onEntryCleared(-1L)
                fragment.recentsListViewModel.refreshRecents()
                fragment.callViewModel.setSelectedRecent(null)
                Unit
            }
            1 -> fragment.dialogFactory.dismissDialog("TAG_DELETE_RECENTS_ALL")
            else -> throw NullPointerException()
        }
    }
}

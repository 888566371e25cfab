/*
 * Ties the contact list fragment's call view to whether any contacts are selected.
 */
package app.observers

import androidx.lifecycle.Observer
import com.milalia.eptt.android.fragment.ContactListFragment

/**
 * Shows the clear-selection action of the contact list while contacts are selected for a call.
 */
class SelectedContactsObserver(private val fragment: ContactListFragment) : Observer<Boolean> {
    /**
     * true shows the view and false hides it.
     */
    override fun onChanged(value: Boolean) {
        fragment.setCallViewVisible(value)
    }
}

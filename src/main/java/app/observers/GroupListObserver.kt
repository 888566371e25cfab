/*
 * Makes the contact list fragment refresh its contacts on every group list change.
 */
package app.observers

import androidx.lifecycle.Observer
import com.milalia.eptt.android.fragment.ContactListFragment
import com.milalia.eptt.core.common.GroupList

/**
 * A changed group list can change which contacts the contact list shows, so the list is filtered
 * again.
 */
class GroupListObserver(private val fragment: ContactListFragment) : Observer<GroupList?> {
    /**
     * Runs for a null list as well, since the value is not read.
     */
    override fun onChanged(value: GroupList?) {
        fragment.refreshContacts()
    }
}

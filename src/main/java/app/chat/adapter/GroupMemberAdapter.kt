/*
 * Binds group member entries into rows and keeps two pieces of shared state that every row reads
 * when it is rebound: the tapped selection in selectedMembers and the multiSelectMode flag. Row
 * taps and long presses change that state and then redraw all rows. Each row builds its context
 * menu from memberList_context_menu for its member and the current group, and passes the chosen
 * item to GroupMemberActionListener. setGroupMembers replaces the shown list and redraws it.
 */
package app.chat.adapter

import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import app.call.ConnectionFacade
import app.error.text.ContactNameFormatter
import app.group.contacts.GroupMemberActions
import app.group.ui.GroupIconProvider
import app.presenter.menu.GroupEntryHolder
import app.ui.binding.GroupMemberBaseBinding
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.contextmenus.memberList_context_menu
import com.milalia.eptt.android.util.datastructures.ArrayListObservable
import com.milalia.eptt.core.common.GroupList
import com.milalia.eptt.core.common.GroupMemberList
import app.ui.status.ContactNameFormatter as PresenceIcons

/**
 * Rows of the group members page: name, department and presence of each member. A tap selects
 * one member (selectedMembers tells its listeners), a long press starts multi-select mode with a
 * check box per row, and the row's context menu offers an alert call and removal from the group.
 */
class GroupMemberAdapter(
    private val menuHandler: GroupEntryHolder,
    private val memberActions: GroupMemberActions,
    private val commonUsc: ConnectionFacade,
    private val groupIcons: GroupIconProvider,
) : RecyclerView.Adapter<GroupMemberAdapter.MemberHolder>() {

    /**
     * Callbacks for the row actions; this adapter always passes a one-element array to
     * onRemoveContacts.
     */
    interface GroupMemberActionListener {
        fun onRemoveContacts(entries: Array<GroupMemberList.Entry>)
        fun onMultiSelectStarted()
        fun onAlertCall(entry: GroupMemberList.Entry)
    }

    /**
     * Optional; while it is null, long presses still enter multi-select mode and menu choices are
     * dropped.
     */
    var listener: GroupMemberActionListener? = null

    /**
     * The group whose members are shown; the row context menu is worked out for it.
     */
    var selectedGroup: GroupList.Entry? = null

    /**
     * The members shown, in order.
     */
    @JvmField
    val groupMembers = ArrayList<GroupMemberList.Entry>()

    /**
     * Row taps leave at most one member here, since a tap clears the list before adding; a row is
     * shown as checked and activated while its member is in this list.
     */
    @JvmField
    val selectedMembers = ArrayListObservable<GroupMemberList.Entry>()

    /**
     * Every assignment, even of the same value, rebinds all rows so each check box is shown or
     * hidden.
     */
    var multiSelectMode = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    inner class MemberHolder(val binding: GroupMemberBaseBinding) : RecyclerView.ViewHolder(binding.root),
        View.OnCreateContextMenuListener {

        /** The member bound to this row (kept, since a pending rebind hides the adapter position). */
        var entry: GroupMemberList.Entry? = null

        init {
            binding.root.setOnClickListener {
                entry?.let { member ->
                    // One member at most is selected; tapping it again deselects it.
                    if (selectedMembers.contains(member)) {
                        selectedMembers.remove(member)
                    } else {
                        selectedMembers.clear()
                        selectedMembers.add(member)
                    }
                    // All rows are rebound because the previously selected row also has to drop
                    // its activated state.
                    notifyDataSetChanged()
                }
            }
            binding.root.setOnLongClickListener {
                if (!multiSelectMode) {
                    multiSelectMode = true
                    listener?.onMultiSelectStarted()
                }
                // Returning false leaves the long press unconsumed, so the view goes on to show
                // its context menu.
                false
            }
            binding.root.setOnCreateContextMenuListener(this)
        }

        override fun onCreateContextMenu(menu: ContextMenu?, view: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
            val member = entry ?: return
            // The adapter's own group wins; without it the menu handler's selected entry is used,
            // and with neither no menu is built.
            val group = selectedGroup ?: menuHandler.selectedEntry ?: return
            if (menu == null) return
            memberList_context_menu(member, commonUsc, group).menus
                .filter { it.show }
                .forEach { item ->
                    // Items go into context menu group 6, which the members page claims.
                    menu.add(6, item.id, 0, item.title).setOnMenuItemClickListener {
                        // Any other item id does nothing, but the click still counts as handled.
                        when (item.id) {
                            R.id.menu_alert_call -> listener?.onAlertCall(member)
                            R.id.remove_contact -> listener?.onRemoveContacts(arrayOf(member))
                        }
                        true
                    }
                }
        }
    }

    override fun getItemCount(): Int = groupMembers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberHolder {
        val binding = DataBindingUtil.inflate<GroupMemberBaseBinding>(
            LayoutInflater.from(parent.context), R.layout.group_member_list_item, parent, false
        )
        return MemberHolder(binding)
    }

    override fun onBindViewHolder(holder: MemberHolder, position: Int) {
        val member = groupMembers[position]
        holder.entry = member
        with(holder.binding) {
            memberNameText.text = ContactNameFormatter.getGroupMemberName(member)
            customerDepText.text = memberActions.getDepartmentName(member)
            // A presence value missing from userIconsByState falls back to the grey user icon.
            presenceIcon.setImageResource(PresenceIcons.userIconsByState[member.presence] ?: R.drawable.user_grey)
            deleteCheckBox.visibility = if (multiSelectMode) View.VISIBLE else View.GONE
            deleteCheckBox.isChecked = selectedMembers.contains(member)
            root.isActivated = selectedMembers.contains(member)
        }
    }

    /**
     * Shows these members instead of the current ones.
     */
    fun setGroupMembers(members: ArrayList<GroupMemberList.Entry>) {
        // Copying first keeps the members even when the caller passes groupMembers itself, which
        // the clear below would otherwise empty.
        val shown = ArrayList(members)
        groupMembers.clear()
        groupMembers.addAll(shown)
        notifyDataSetChanged()
    }
}

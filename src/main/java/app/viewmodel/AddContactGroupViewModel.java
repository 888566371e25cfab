/*
 * Works out which contacts are not yet members of the selected group and reports the outcome of
 * add-member requests. loadGroupMembers asks GroupMemberActions for the members of selectedGroup;
 * the answer comes back through GroupMemberListCallback.onList, which subtracts member user ids
 * from the ids in allContacts and posts the remaining contacts to contactsResult.
 * addMembersToGroup queues a task on the list manager, and ListManagementCallback.onStatus turns
 * its result into a Success or Failure event and, after a success, reloads the members so the list
 * shrinks. Both callbacks find the view model through static fields that the constructor sets.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.audio.routing.CoreServiceManager;
import app.audio.routing.ServiceListener;
import app.callmanager.CallManager;
import app.listmanagement.AddMembersToGroupTask;
import com.milalia.eptt.android.ESChatServiceConnection;
import app.call.NoOpUseCase;
import app.ui.status.SingleEvent;
import app.group.contacts.GroupMemberActions;
import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.domain.ContactListUseCase;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.ListManagementResult;
import com.milalia.eptt.jcommon.Debugger;
import org.jetbrains.annotations.NotNull;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Shows which contacts are not yet in the selected group and reports list-management results.
 */
public final class AddContactGroupViewModel extends ViewModel {


    @NotNull
    public final NoOpUseCase listMngUseCase;
    @NotNull
    public final GroupMemberActions grpMembersUseCase;
    @NotNull
    public final ContactListUseCase contactUseCase;
    /**
     * Rebuilt from scratch on each member list that arrives.
     */
    @NotNull
    public final ArrayList<Integer> groupMemberUserIds;
    /**
     * Rebuilt from allContacts on each member list, so allContacts must already hold the contacts
     * when onList runs.
     */
    @NotNull
    public final ArrayList<Integer> contactIds;
    @NotNull
    public final ArrayList<ContactList.Entry> allContacts;
    /**
     * Scratch list reused on each filter pass; observers get a separate copy.
     */
    @NotNull
    public final ArrayList<ContactList.Entry> filteredContacts;
    @NotNull
    public final MutableLiveData<ArrayList<ContactList.Entry>> contactsResult;
    /**
     * loadGroupMembers does nothing while this is null.
     */
    public GroupList.Entry selectedGroup;
    /**
     * One event per list-management result, so a result is shown once even after the screen is
     * recreated.
     */
    @NotNull
    public final SingleEvent<ListActionState> listActionState;

    public AddContactGroupViewModel(@NotNull NoOpUseCase listMngUsc,
                                    @NotNull GroupMemberActions grpMembersUsc,
                                    @NotNull ContactListUseCase contactUsc) {
        super();
        listMngUseCase = listMngUsc;
        grpMembersUseCase = grpMembersUsc;
        contactUseCase = contactUsc;
        groupMemberUserIds = new ArrayList<>();
        contactIds = new ArrayList<>();
        allContacts = new ArrayList<>();
        filteredContacts = new ArrayList<>();
        contactsResult = new MutableLiveData<>();
        listActionState = new SingleEvent<>();
        Debugger.i("ACGPVM", " add contact to fragment init ...");
        // Both callbacks route to the most recently constructed instance.
        GroupMemberListCallback.viewModel = this;
        ListManagementCallback.viewModel = this;
    }

    public final void loadGroupMembers() {
        GroupList.Entry group = selectedGroup;
        if (group != null) {
            // Starts an asynchronous request; the members arrive later in
            // GroupMemberListCallback.onList.
            Debugger.i("ACGPVM", " getting group member list for group " + (selectedGroup != null ? selectedGroup.name : null));
            grpMembersUseCase.showGroupMembers(group);
        }
    }

    /**
     * Queues adding the contacts to the group on the list manager; nothing is sent while the
     * service is unbound. The result arrives through ListManagementCallback.
     */
    public final void addMembersToGroup(GroupList.Entry group, ContactList.Entry[] contacts) {
        // Null while the service is unbound, in which case the request is dropped with no event.
        CoreServiceManager core = ESChatServiceConnection.INSTANCE.getCoreManager();
        if (core != null) {
            app.listmanagement.ListManager listManager = ((CallManager) core.core).listManager;
            // Only queues the task and returns; the outcome arrives in
            // ListManagementCallback.onStatus.
            listManager.webservice.enqueue(new AddMembersToGroupTask(listManager, group, contacts));
        }
    }

    /**
     * Outcome of a list-management action: Success, or Failure with a string resource to show.
     */
    public abstract static class ListActionState {

        public ListActionState() {
        }

        /**
         * Constructor the two subclasses call, passing null for the marker.
         */
        public ListActionState(DefaultConstructorMarker $constructor_marker) {
        }

        public static final class Failure extends AddContactGroupViewModel.ListActionState {

            public final int errorResId;

            public Failure(int errorResId) {
                super((DefaultConstructorMarker)null);
                this.errorResId = errorResId;
            }
        }

        public static final class Success extends AddContactGroupViewModel.ListActionState {
            /**
             * Shared instance, as Success carries no data.
             */
            public static final AddContactGroupViewModel.ListActionState.Success INSTANCE;
            public Success() {
                super((DefaultConstructorMarker)null);
            }

            static {
                AddContactGroupViewModel.ListActionState.Success ins = new AddContactGroupViewModel.ListActionState.Success();
                INSTANCE = ins;
            }
        }
    }

    public static final class ListManagementCallback extends app.audio.routing.ListManagementListener {
        public static final AddContactGroupViewModel.ListManagementCallback INSTANCE;
        public static AddContactGroupViewModel viewModel;


        @Override
        public void onStatus(int result) {
            Debugger.i("ACGPVM", " action done by user is "+result+ " ");
            AddContactGroupViewModel vm = viewModel;
            if (vm != null) {
                // 0 is success; every other code is posted as a Failure.
                if (result != 0) {
                    Debugger.i( "ACGPVM",  "LM result failure "+ ListManagementResult.getName(result)+ " ("+result+")");

                    int errorResId;
                    // Example: result 7 gives fail_contact_list_full, 3 and 12 give
                    // fail_not_allowed, and 4, 5, 6, 14 or any code outside 0 to 17 give
                    // fail_unknown. Code 1 still reaches this branch and is posted as a Failure
                    // carrying no_error.
                    switch(result) {
                        case 0:
                        case 1:
                            errorResId = R.string.no_error;
                            break;
                        case 2:
                            errorResId = R.string.fail_user_authentication;
                            break;
                        case 3:
                        case 12:
                            errorResId = R.string.fail_not_allowed;
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 14:
                        default:
                            errorResId = R.string.fail_unknown;
                            break;
                        case 7:
                            errorResId = R.string.fail_contact_list_full;
                            break;
                        case 8:
                            errorResId = R.string.fail_group_list_full;
                            break;
                        case 9:
                            errorResId = R.string.fail_group_member_list_full;
                            break;
                        case 10:
                            errorResId = R.string.fail_global_list_full;
                            break;
                        case 11:
                            errorResId = R.string.fail_invalid_group_name;
                            break;
                        case 13:
                            errorResId = R.string.fail_no_results;
                            break;
                        case 15:
                            errorResId = R.string.fail_username_taken;
                            break;
                        case 16:
                            errorResId = R.string.fail_none_found;
                            break;
                        case 17:
                            errorResId = R.string.fail_duplicate_name;
                    }

                    vm.listActionState.postValue(new AddContactGroupViewModel.ListActionState.Failure(errorResId));
                } else {
                    Debugger.i("ACGPVM", "LM result success");
                    vm.listActionState.postValue(AddContactGroupViewModel.ListActionState.Success.INSTANCE);
                    // Reloading the members after a success reruns the filter, so the newly added
                    // contacts drop out of the offered list.
                    vm.loadGroupMembers();
                }
            }
        }

        @Override
        public void onResult(int e, String x) {
            // Only logged; no event reaches the UI from here.
            Debugger.i("ACGPVM", "LM error e=" + ErrorCode.getName(e) + " (" + e + ") x=" + x);
        }
        static {
            AddContactGroupViewModel.ListManagementCallback ins =  new AddContactGroupViewModel.ListManagementCallback();
            INSTANCE =ins;
        }
    }

    public static final class GroupMemberListCallback extends ServiceListener {

        public static AddContactGroupViewModel viewModel;

        @Override
        public void onList(@NotNull List list) {
            Intrinsics.checkNotNullParameter(list, "list");
            // Any other list type that arrives here is ignored.
            final GroupMemberList listE = !(list instanceof GroupMemberList) ? null : (GroupMemberList)list;
            if (listE != null) {
                final AddContactGroupViewModel vm = viewModel;
                if (vm != null) {
                    vm.groupMemberUserIds.clear();
                    final List.Entry[] entries = listE.entries;
                    Intrinsics.checkNotNullExpressionValue(entries, "list.entries");
                    int index = 0;
                    for (List.Entry entry : entries) {
                        // Reads each member's userId by position, so the id list follows the order
                        // of the entries array.
                        vm.groupMemberUserIds.add(Integer.valueOf(listE.getEntry(index).userId));
                        index++;
                    }

                    vm.contactIds.clear();
                    Iterator<ContactList.Entry> contactIterator = vm.allContacts.iterator();
                    while (contactIterator.hasNext()) {
                        List.Entry contact = (ContactList.Entry) contactIterator.next();
                        vm.contactIds.add(Integer.valueOf(contact.id));
                    }

                    // With no contacts nothing is posted, so the UI keeps the last
                    // result.
                    if (!vm.contactIds.isEmpty()) {
                        // Keep only the contacts whose ids are not already among the group's members
                        java.util.List commonIds = kotlin.collections.CollectionsKt.minus(vm.contactIds, vm.groupMemberUserIds);
                        Debugger.i( "ACGPVM", "emitGroupMemberList filter size="+ commonIds.size());

                        vm.filteredContacts.clear();
                        Iterator idIterator = commonIds.iterator();
                        while (idIterator.hasNext()) {
                            int userId = ((Number) idIterator.next()).intValue();
                            // Ids the contact use case cannot resolve are left out.
                            ContactList.Entry contact = vm.contactUseCase.getEntry(userId);
                            if (contact != null) {
                                vm.filteredContacts.add(contact);
                            }
                        }

                        MutableLiveData<ArrayList<ContactList.Entry>> result = vm.contactsResult;
                        ArrayList filtered = vm.filteredContacts;
                        Intrinsics.checkNotNullParameter(filtered, "$this$distinct");
                        Intrinsics.checkNotNullParameter(filtered, "$this$toMutableSet");
                        // A LinkedHashSet drops repeated entries by their equals and keeps the
                        // first-seen order.
                        java.util.List distinct = kotlin.collections.CollectionsKt.toList(new LinkedHashSet<>(filtered));
                        ArrayList unique = new ArrayList<>();
                        kotlin.collections.CollectionsKt.toCollection(distinct, unique);
                        // A new list is posted, so clearing filteredContacts on the next pass does
                        // not change what observers hold.
                        result.postValue(unique);
                    }
                }
            }

        }

        static {
            // Created when the class is first loaded.
            GroupMemberListCallback ins =  new GroupMemberListCallback();
            INSTANCE =ins;
        }
      public static final GroupMemberListCallback INSTANCE;
        }
}

/*
 * Starts list manager searches and add-group requests through the static service connection and
 * hands search results to the UI. search and addEntry both reach the ListManager through
 * ESChatServiceConnection.service, and do nothing when any link in that chain is missing or the
 * connection is not bound. Results arrive separately: SearchCallback registers the
 * SearchResultCallback singleton on a ListManager, and that singleton posts entries to
 * groupResults or contactResults of the view model held in a static field, which is the one
 * constructed last. searchType only decides where empty results go.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.call.NoOpUseCase;
import app.ui.status.SingleEvent;
import app.audio.routing.ListManagementListener;
import app.audio.routing.ListManager;
import app.audio.routing.ServiceBinder;
import app.audio.routing.CoreServiceManager;
import app.audio.routing.ServiceListener;
import app.callmanager.CallManager;
import app.listmanagement.AddGroupTask;

import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.android.viewmodel.ListManagerViewModel$Companion$SearchType;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.jcommon.Debugger;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Objects;

/**
 * I run list manager searches and emit the group and contact results.
 */
public final class ListManagerViewModel extends ViewModel {

    public final MutableLiveData<ArrayList<ContactList.Entry>> searchResults;
    public final SingleEvent<ListManagementResponse.LmEntry[]> groupResults;
    public final SingleEvent<ListManagementResponse.LmEntry[]> contactResults;
    /**
     * Only null-checked in search and addEntry; the work itself goes through the static service
     * connection.
     */
    public final NoOpUseCase listManagerUseCase;

    /**
     * search sets this to GROUP; SearchResultCallback reads its ordinal to route empty results.
     */
    public ListManagerViewModel$Companion$SearchType searchType = ListManagerViewModel$Companion$SearchType.UNKNOWN;

    /**
     * Constructs a new instance of this class.
     *
     * @param listManagerUseCase used to interface with this viewModel
     */
    public ListManagerViewModel(NoOpUseCase listManagerUseCase) {
        super();
        Intrinsics.checkNotNullParameter(listManagerUseCase, "listManagerUseCase");

        this.listManagerUseCase = listManagerUseCase;
        searchResults = new MutableLiveData<>();
        groupResults = new SingleEvent<>();
        contactResults = new SingleEvent<>();

        // Static, so the view model constructed last receives all search results.
        SearchResultCallback.viewModel = this;
    }

    /**
     * Execute a search given the specified constraints.
     *
     * @param constraints used to filter the search
     */
    public final void search(String constraints) {
        Intrinsics.checkNotNullParameter(constraints, "constraints");

        // Set before the bound check, so the type becomes GROUP even when no search is sent.
        searchType = ListManagerViewModel$Companion$SearchType.GROUP;
        NoOpUseCase noOpUseCase = listManagerUseCase;
        Objects.requireNonNull(noOpUseCase);
        Intrinsics.checkNotNullParameter(constraints, "constraints");
        if (ESChatServiceConnection.bound) {
            ServiceBinder serviceBinder = ESChatServiceConnection.service;
            if (serviceBinder != null) {
                CoreServiceManager service = serviceBinder.service.core;
                if (service != null) {
                    // Blank or whitespace-only constraints send nothing. Otherwise the trimmed
                    // text is sent, so "  ops " goes out as "ops".
                    if (kotlin.text.StringsKt.trim(constraints).toString().length() > 0) {
                        final ListManager lm = service.contactsCache;
                        if (lm != null) {
                            lm.sendStatus(true, kotlin.text.StringsKt.trim(constraints).toString(), 0);

                        }
                    }
                }
            }
        }
    }


    /**
     * Add the specified entry.
     *
     * @param entry to be added
     */
    public final kotlin.Unit addEntry(ListManagementResponse.LmEntry entry) {
        Intrinsics.checkNotNullParameter(entry, "entry");

        NoOpUseCase useCase = listManagerUseCase;
        Objects.requireNonNull(useCase);
        Intrinsics.checkNotNullParameter(entry, "entry");
        kotlin.Unit result = null;
        // Returns null when no list manager is reachable, and Unit.INSTANCE once the request is queued or
        // an error is dispatched, so callers can tell "not attempted" from "handled".
        if (ESChatServiceConnection.bound) {
            ServiceBinder serviceBinder = ESChatServiceConnection.service;
            if (serviceBinder != null) {
                CoreServiceManager serviceHost = serviceBinder.service.core;
                if (serviceHost != null) {
                    final ListManager lm = serviceHost.contactsCache;
                    if (lm != null) {
                        // Reaches the add-group list manager by casting the ListManager's host
                        // core to CallManager.
                        app.listmanagement.ListManager listManager = ((CallManager) lm.host.core).listManager;
                        if (listManager != null) {
                            // Queues an AddGroupTask for the entry. Without a list manager, the
                            // sink receives result code 17 with a null payload instead.
                            listManager.webservice.enqueue(new AddGroupTask(listManager, entry));
                        } else {
                            lm.sink.onNamedResult(17, null);
                        }

                        result = kotlin.Unit.INSTANCE;
                    }
                }
            }
        }
        return result;
    }

    /**
     * I register the search result listener on the list manager when it becomes available.
     */
    public static final class SearchCallback extends ServiceListener {
        public static final SearchCallback INSTANCE = new SearchCallback();

        @Override
        public void onDevice(ListManager lm) {
            Intrinsics.checkNotNullParameter(lm, "lm");
            // The contains check registers SearchResultCallback at most once per sink, even when
            // onDevice runs repeatedly.
            if (!lm.sink.listeners.contains(SearchResultCallback.INSTANCE)) {
                lm.addListener(SearchResultCallback.INSTANCE);
            }
        }
    }

    /**
     * I route search results to the group or contact results of the view model.
     */
    public static final class SearchResultCallback extends ListManagementListener {
        public static ListManagerViewModel viewModel;
        public static final SearchResultCallback INSTANCE = new SearchResultCallback();

        @Override
        public void onSearchResults(int totalResults, int pageNum, ListManagementResponse.LmEntry[] entries) {
            // Null or empty results are routed by searchType ordinal: ordinal 0 posts to
            // contactResults, 1 posts to groupResults, and any other ordinal posts nothing. The
            // posted value may be null.
            if (entries == null || entries.length == 0) {
                ListManagerViewModel currentViewModel = viewModel;
                if (currentViewModel != null) {
                    Debugger.i("LMVM", currentViewModel.searchType.name() + " searchResults are empty totalResults=" + totalResults);
                    int ordinal = currentViewModel.searchType.ordinal();
                    if (ordinal != 0) {
                        if (ordinal == 1) {
                            currentViewModel.groupResults.postValue(entries);
                        }
                    } else {
                        currentViewModel.contactResults.postValue(entries);
                    }
                }
            } else {
                ListManagerViewModel currentViewModel = viewModel;
                if (currentViewModel != null) {
                    // An entry with both a first and a last name marks the results as contacts.
                    boolean hasContact = false;
                    // Non-empty results are classified by content, and searchType plays no part. A
                    // single entry with both first and last non-blank sends the whole array to
                    // contactResults.
                    for (ListManagementResponse.LmEntry entry : entries) {
                        if (entry.first != null && !kotlin.text.StringsKt.isBlank(entry.first)
                                && entry.last != null && !kotlin.text.StringsKt.isBlank(entry.last)) {
                            hasContact = true;
                            break;
                        }
                    }

                    if (hasContact) {
                        Debugger.s("LMVM", "CONTACT searchResults totalResults=" + totalResults);
                        currentViewModel.contactResults.postValue(entries);
                        return;
                    }
                    Debugger.s("LMVM", "GROUP searchResults totalResults=" + totalResults);
                    // Reached when no entry has both names, for example when every entry has only
                    // a first name.
                    currentViewModel.groupResults.postValue(entries);
                }
            }
        }
    }
}

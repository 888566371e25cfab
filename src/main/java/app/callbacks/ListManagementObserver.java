package app.callbacks;

import com.milalia.eptt.core.common.ListManagementResponse;

/**
 * Results of list management (adding, removing and searching contacts and groups).
 */
public interface ListManagementObserver {
    /** A request failed; result is the error code, info its detail. */
    void onNamedResult(int result, String info);

    /** A change request completed with the given state. */
    void onResult(int state);

    /** Entries found by a search or lookup. */
    void onEntries(int msgType, int total, ListManagementResponse.LmEntry[] entries);
}

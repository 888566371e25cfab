/*
 * Receives list-management results by issue type: a status, a batch of entries, or a named list.
 */
package app.callbacks;

import com.milalia.eptt.core.common.ListManagementResponse;

public interface ListManagementListener {
    void onResult(int issueType);

    void onEntries(int issueType, int count, ListManagementResponse.LmEntry[] entries);

    void onNamedResult(int issueType, String namedList);

}

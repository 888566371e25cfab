/*
 * Unchecked exception carrying only a message string; callers need not declare it.
 */
package ptt.error;

public class ListSyncException extends RuntimeException {

    public ListSyncException(String message) {
        super(message);
    }
}

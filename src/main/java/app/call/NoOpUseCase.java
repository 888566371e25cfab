package app.call;

/**
 * The list-management use case. Its search and add/remove requests were inlined into
 * ListManagerViewModel, AddContactGroupViewModel and the channel list, which only check that the
 * instance is present; it carries no state of its own.
 */
public final class NoOpUseCase {
}

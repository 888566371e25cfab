package app.pending.list.ops;

/**
 * A list row operation the ListCache has taken in but not yet applied. The ListCache keeps them
 * in pendingRows; the ListSyncMachine acknowledges a completed list only once none is left.
 */
public final class PendingOp {
}

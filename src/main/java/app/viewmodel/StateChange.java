/*
 * Abstract base for state variants with two nested subclasses: IndexedState, built from an int
 * index, and EmptyState, whose single INSTANCE can be reused wherever an empty state is needed.
 */
package app.viewmodel;

public abstract class StateChange {

    public StateChange() {}

    public StateChange(kotlin.jvm.internal.DefaultConstructorMarker marker) {}

public static final class IndexedState extends StateChange {

  public IndexedState(int index) {
    super((kotlin.jvm.internal.DefaultConstructorMarker)null);
  }
}

public static final class EmptyState extends StateChange {
  public final static StateChange.EmptyState INSTANCE = new StateChange.EmptyState();

  public EmptyState() {
    super((kotlin.jvm.internal.DefaultConstructorMarker)null);
  }
}
}

/*
 * Binds a layout made of a ConstraintLayout root and one RecyclerView. The list's id maps to slot
 * 1 and the root sits at slot 0. RecyclerBaseBinding receives the list, while this class keeps the
 * root. No variables are bound, so a binding pass only clears dirtyFlags.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.bluebirdcorp.eptt.android.R;

public class RecyclerListBinding extends RecyclerBaseBinding {

    public static final SparseIntArray viewIdIndexes = new SparseIntArray();

    static {
        // This is the only mapped id, so the array built from it holds just the root and this
        // list.
        viewIdIndexes.put(R.id.rv_list, 1);
    }

    public final ConstraintLayout rootLayout;

    public long dirtyFlags = -1L;

    public RecyclerListBinding(final DataBindingComponent bindingComponent, final View root) {
        // The size 2 is the one mapped id plus the root.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, null, viewIdIndexes));
    }

    // views are indexed as in viewIdIndexes, with the root at 0
    private RecyclerListBinding(final DataBindingComponent bindingComponent, final View root, final Object[] views) {
        super(bindingComponent, root, 0, (RecyclerView) views[1]);
        this.rootLayout = (ConstraintLayout) views[0];
        // Clears the root's plain tag. The binding is then stored under R.id.dataBinding so it can
        // be looked up from the view.
        this.rootLayout.setTag(null);
        root.setTag(R.id.dataBinding, this);
        invalidateAll();
    }

    @Override
    public void executeBindings() {
        synchronized (this) {
            dirtyFlags = 0L;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Marks the binding pending; requestRebind then schedules the pass that calls
            // executeBindings.
            dirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Every variable id is rejected, because this binding declares none.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}

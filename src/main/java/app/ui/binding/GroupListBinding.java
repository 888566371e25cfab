/*
 * Binds the group list layout. mapBindings fills 3 slots from the root: slot 0 is the
 * ConstraintLayout root, and slots 1 and 2 hold the refresh layout and list. Those two go to
 * GroupListBaseBinding, and this class keeps the root. The only state is mDirtyFlags:
 * invalidateAll() sets it to 1 and requests a rebind, and executeBindings() clears it.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bluebirdcorp.eptt.android.R;

public class GroupListBinding extends GroupListBaseBinding {

    /**
     * R.id.swl_group_list maps to slot 1 and R.id.rv_group_list to slot 2. The base constructor
     * takes the list before the refresh layout, so bindings[2] is passed first.
     */
    public static final SparseIntArray viewsWithIds;
    public long mDirtyFlags;
    public final ConstraintLayout rootLayout;

    static {
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.swl_group_list, 1);
        viewsWithIds.put(R.id.rv_group_list, 2);
    }

    // The views are mapped once and handed to the constructor below.
    public GroupListBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, null, viewsWithIds));
    }

    private GroupListBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                ,
                (RecyclerView)bindings[2],
                (SwipeRefreshLayout)bindings[1]);
        // All bits set until invalidateAll() replaces them with 1.
        this.mDirtyFlags = -1L;
        // Slot 0 is the root view, kept here because the base class has no field for it.
        this.rootLayout = (ConstraintLayout)bindings[0];
        this.rootLayout.setTag(null);
        root.setTag(R.id.dataBinding, this);
        this.invalidateAll();
    }

    @Override
    public void executeBindings() {
        // There are no bound expressions, so this only marks the binding as clean.
        synchronized(this) {
            this.mDirtyFlags = 0L;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return this.mDirtyFlags != 0L;
        }
    }

    @Override
    public void invalidateAll() {
        // Overwrites the flags with 1 under the lock, then calls requestRebind().
        synchronized(this) {
            this.mDirtyFlags = 1L;
        }

        this.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables are declared in this layout, so any id returns false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}

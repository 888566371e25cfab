/*
 * Binds the add-contact-to-group screen. mapBindings fills 5 slots from the root: slot 0 is the
 * CoordinatorLayout root, and slots 1 to 4 come from the id table. The constructor passes the
 * list, refresh layout, toolbar and title to ContactGroupBaseBinding and keeps the root itself.
 * With no variables or observed fields, the only state is mDirtyFlags, which invalidateAll() sets
 * to 1 and executeBindings() clears to 0.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bluebirdcorp.eptt.android.R;

public class AddContactToGroupBinding extends ContactGroupBaseBinding {

    /**
     * Slot numbers per view id. Example: R.id.rvAddContactToGroup is 4, so bindings[4] becomes the
     * base's RecyclerView.
     */
    public static final SparseIntArray viewsWithIds;
    public long mDirtyFlags;
    public final CoordinatorLayout rootLayout;

    static {
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.toolbar, 1);
        viewsWithIds.put(R.id.txtContactGroupName, 2);
        viewsWithIds.put(R.id.swlAddContactToGroup, 3);
        viewsWithIds.put(R.id.rvAddContactToGroup, 4);
    }

    // The views are mapped once and handed to the constructor below.
    public AddContactToGroupBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, null, viewsWithIds));
    }

    private AddContactToGroupBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                ,
                (RecyclerView)bindings[4],
                (SwipeRefreshLayout)bindings[3],
                (Toolbar)bindings[1],
                (TextView)bindings[2]);
        // All bits set until invalidateAll() replaces them with 1.
        this.mDirtyFlags = -1L;
        // Slot 0 always holds the root view. The class keeps it as its own field because
        // ContactGroupBaseBinding declares none for it.
        this.rootLayout = (CoordinatorLayout)bindings[0];
        this.rootLayout.setTag(null);
        root.setTag(R.id.dataBinding, this);
        this.invalidateAll();
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            // No expressions are bound, so this only resets the flags to clean.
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
        // This layout has no variables, so every id returns false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}

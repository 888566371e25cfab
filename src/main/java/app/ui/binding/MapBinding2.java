/*
 * Binds the map screen layout. mapBindings fills 9 slots: 0 is the root LinearLayout, and 1 to 8
 * come from the id table. The constructor passes the eight mapped views to MapBaseBinding in that
 * base's parameter order and keeps the root itself. With no variables or observed fields, the only
 * state is mDirtyFlags: invalidateAll() sets it to 1 and requests a rebind, and executeBindings()
 * returns it to 0.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import com.bluebirdcorp.eptt.android.R;

public class MapBinding2 extends MapBaseBinding {

    /**
     * Example: R.id.map_buttons_frag is slot 3, so bindings[3] is passed as the base's
     * mapButtonsFrag parameter and ends up in buttonsFragment.
     */
    public static final SparseIntArray viewsWithIds;
    public long mDirtyFlags;
    public final LinearLayout rootLayout;

    static {
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.map_border, 1);
        viewsWithIds.put(R.id.map_container, 2);
        viewsWithIds.put(R.id.map_buttons_frag, 3);
        viewsWithIds.put(R.id.map_configuration_frag_layout, 4);
        viewsWithIds.put(R.id.map_configuration_frag, 5);
        viewsWithIds.put(R.id.map_contexts_frag_layout, 6);
        viewsWithIds.put(R.id.map_contexts_frag, 7);
        viewsWithIds.put(R.id.menu_anchor, 8);
    }

    // The views are mapped once and handed to the constructor below.
    public MapBinding2(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, null, viewsWithIds));
    }

    private MapBinding2(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots are not consumed in order, because arguments follow MapBaseBinding's parameter
        // list. bindings[2], the map container, is the fifth view argument.
        super(bindingComponent, root, 0, (RelativeLayout)bindings[1],

                (FragmentContainerView)bindings[3],
                (FragmentContainerView)bindings[5],
                (LinearLayout)bindings[4],
                (FragmentContainerView)bindings[2]

                ,
                (FragmentContainerView)bindings[7],
                (LinearLayout)bindings[6],
                (LinearLayout)bindings[8]);
        // All bits set until invalidateAll() replaces them with 1.
        this.mDirtyFlags = -1L;
        // Slot 0 is the root view, kept here since the base declares no field for it; its tag is
        // cleared next.
        this.rootLayout = (LinearLayout)bindings[0];
        this.rootLayout.setTag(null);
        root.setTag(R.id.dataBinding, this);
        this.invalidateAll();
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            // Nothing is bound, so this only marks the binding clean.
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
        // No variables exist, so any id returns false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}

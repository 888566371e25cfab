/*
 * Binds the map contexts panel. mapBindings fills 11 slots from the root: slot 0 is the
 * NestedScrollView root, and 1 to 10 come from the id table. The constructor casts them and passes
 * them to MapContextsBaseBinding, which also holds the root as scrollView, so no extra root field
 * is declared here. mDirtyFlags is the only state: invalidateAll() sets it to 1 and asks for a
 * rebind, and executeBindings() clears it.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.bluebirdcorp.eptt.android.R;

public class MapContextsBinding extends MapContextsBaseBinding {

    /**
     * Button slots follow layout order, not the base's parameter order.
     * R.id.maps_context_btn_menu_in_call is 6 and R.id.maps_context_btn_menu_all_selected_contacts
     * is 7.
     */
    public static final SparseIntArray viewsWithIds;
    public long mDirtyFlags;

    static {
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.contexts_layout, 1);
        viewsWithIds.put(R.id.presets, 2);
        viewsWithIds.put(R.id.guideline_start, 3);
        viewsWithIds.put(R.id.guideline_end, 4);
        viewsWithIds.put(R.id.maps_context_btn_menu_all_contacts, 5);
        viewsWithIds.put(R.id.maps_context_btn_menu_in_call, 6);
        viewsWithIds.put(R.id.maps_context_btn_menu_all_selected_contacts, 7);
        viewsWithIds.put(R.id.maps_context_btn_menu_selected_group, 8);
        viewsWithIds.put(R.id.close, 9);
        viewsWithIds.put(R.id.configure_button, 10);
    }

    // The views are mapped once and handed to the constructor below.
    public MapContextsBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 11, null, viewsWithIds));
    }

    private MapContextsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The base takes all contacts, all selected contacts, in call, then selected group. So the
        // button slots are passed as 5, 7, 6, 8, and bindings[6] becomes inCallButton.
        super(bindingComponent, root, 0
                ,
                (ImageView)bindings[9], (ImageView)bindings[10], (ConstraintLayout)bindings[1],
                (Guideline)bindings[4],
                (Guideline)bindings[3],
                (Button)bindings[5]
                ,
                (Button)bindings[7]

                ,
                (Button)bindings[6]
                ,
                (Button)bindings[8]
                ,
                (TextView)bindings[2]

                ,
                (NestedScrollView)bindings[0]);
        // All bits set until invalidateAll() replaces them with 1.
        this.mDirtyFlags = -1L;
        // The root in slot 0 is the base's scrollView, so its tag is cleared through that field.
        this.scrollView.setTag(null);
        root.setTag(R.id.dataBinding, this);
        this.invalidateAll();
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            // No expressions are bound, so executing only resets the flags to clean.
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
        // The layout has no variables, so every id returns false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}

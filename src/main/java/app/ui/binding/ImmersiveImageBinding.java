/*
 * Binds the full-screen image layout. mapBindings fills 4 slots: 0 is the CoordinatorLayout root,
 * and 1 to 3 are the toolbar, title and gesture image view from the id table. The constructor
 * hands these three to ImmersiveBaseBinding in that base's order and keeps the root. mDirtyFlags
 * is the only state; invalidateAll() sets it to 1 and executeBindings() clears it, each under the
 * instance lock.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.alexvasilkov.gestures.views.GestureImageView;
import com.bluebirdcorp.eptt.android.R;

public class ImmersiveImageBinding extends ImmersiveBaseBinding {

    /**
     * Example: R.id.imvImmersiveMode is slot 3. The base takes the image first, so bindings[3]
     * leads the argument list below.
     */
    public static final SparseIntArray viewsWithIds;
    public long mDirtyFlags;
    public final CoordinatorLayout rootLayout;

    static {
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.toolbar, 1);
        viewsWithIds.put(R.id.txtToolBarTitle, 2);
        viewsWithIds.put(R.id.imvImmersiveMode, 3);
    }

    // The views are mapped once and handed to the constructor below.
    public ImmersiveImageBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, null, viewsWithIds));
    }

    private ImmersiveImageBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                ,
                (GestureImageView)bindings[3],
                (Toolbar)bindings[1],

                (TextView)bindings[2]);
        // All bits set until invalidateAll() replaces them with 1.
        this.mDirtyFlags = -1L;
        // Slot 0 is the root, held here since ImmersiveBaseBinding has no field for it; its tag is
        // then cleared.
        this.rootLayout = (CoordinatorLayout)bindings[0];
        this.rootLayout.setTag(null);
        root.setTag(R.id.dataBinding, this);
        this.invalidateAll();
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            // No expressions are bound, so running the bindings only resets the flags.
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
        // The layout defines no variables, so all ids are refused.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}

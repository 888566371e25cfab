/*
 * Data binding for a layout with a CoordinatorLayout root holding an app bar and a toolbar, with
 * no variables or observed fields. The constructor maps the views into a three-slot array: slot 0
 * is the root and slots 1 and 2 come from viewIdMap. It hands the app bar and toolbar to
 * ToolbarBindingBase. dirtyFlags is the only state: invalidateAll sets it, executeBindings clears
 * it and hasPendingBindings reports it.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.bluebirdcorp.eptt.android.R;
import com.google.android.material.appbar.AppBarLayout;

public class AppBarBinding extends app.ui.binding.ToolbarBindingBase {
    public static final SparseIntArray viewIdMap;

    static {
        viewIdMap = new SparseIntArray();
        viewIdMap.put(R.id.appBar, 1);
        viewIdMap.put(R.id.toolbar, 2);
    }

    public long dirtyFlags = -1;
    public final CoordinatorLayout root;

    public AppBarBinding(DataBindingComponent bindingComponent, View view) {
        // The slot count 3 covers the root plus the two ids in viewIdMap.
        this(
                bindingComponent,
                view,
                ViewDataBinding.mapBindings(
                        bindingComponent,
                        view,
                        3,
                        null,
                        app.ui.binding.AppBarBinding.viewIdMap
                )
        );
    }

    private AppBarBinding(DataBindingComponent bindingComponent, View view, Object[] object) {
        super(
                bindingComponent,
                view,
                0,
                (AppBarLayout) object[1],
                (Toolbar) object[2]
        );

        this.root = (CoordinatorLayout) object[0];
        this.root.setTag(null);

        // Registers this binding on the view under the dataBinding tag id so it can be looked up
        // from the view later; invalidateAll runs last, once every field is set.
        view.setTag(R.id.dataBinding, this);
        this.invalidateAll();
    }

    // Clears the dirty flags.
    @Override
    public void executeBindings() {
        synchronized (this) {
                this.dirtyFlags = 0L;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0L;
        }
    }

    // Marks everything dirty and requests a rebind.
    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 1L;
        }

        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables exist, so every id is reported as unused.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}

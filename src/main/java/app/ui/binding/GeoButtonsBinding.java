/*
 * Binds a row of three image buttons and a guideline. Four ids plus the root are mapped into a
 * five-slot array and handed to ButtonBarBaseBinding. Unlike most bindings here, it declares no
 * root field of its own and uses the rootLayout it inherits.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.bluebirdcorp.eptt.android.R;

public class GeoButtonsBinding extends ButtonBarBaseBinding {
    public static final SparseIntArray viewIdIndexes = new SparseIntArray();

    static {
        viewIdIndexes.put(R.id.guideline, 1);
        viewIdIndexes.put(R.id.geo_select_button, 2);
        viewIdIndexes.put(R.id.show_all_button, 3);
        viewIdIndexes.put(R.id.tri_me_button, 4);
    }

    public long dirtyFlags = -1L;

    public GeoButtonsBinding(final DataBindingComponent bindingComponent, final View root) {
        // The size 5 is the four mapped ids plus the root.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, null, viewIdIndexes));
    }

    // views are indexed as in viewIdIndexes, with the root at 0
    private GeoButtonsBinding(final DataBindingComponent bindingComponent, final View root, final Object[] views) {
        // views[0], the root, goes first as a ConstraintLayout. The guideline, views[1], sits
        // between the first and second buttons in the argument list.
        super(bindingComponent, root, 0, (ConstraintLayout) views[0], (ImageButton) views[2],
                (Guideline) views[1], (ImageButton) views[3], (ImageButton) views[4]);
        // rootLayout is inherited. It must be non-null once the super call returns, or this line
        // throws NullPointerException.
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
            dirtyFlags = 1L;
        }
        // Schedules a pass that ends in executeBindings, which sets dirtyFlags back to 0.
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Any variable is rejected; this binding declares none.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}

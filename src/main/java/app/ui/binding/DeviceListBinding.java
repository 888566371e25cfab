/*
 * Binds the device list layout by mapping its views once. The public constructor has mapBindings
 * fill a three-slot array, using sViewsWithIds for slots 1 and 2. The private constructor casts
 * the slots into the base fields, tags the root with this binding and requests a first rebind.
 * With no variables or observed fields, executeBindings only clears the dirty flag.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.bluebirdcorp.eptt.android.R;

import androidx.databinding.DataBindingComponent;

public class DeviceListBinding extends DeviceListBaseBinding {
    public static final SparseIntArray sViewsWithIds;
    /**
     * Starts at -1, so the binding reads as dirty until executeBindings() clears it.
     */
    public long mDirtyFlags = -1L;

    public DeviceListBinding(final DataBindingComponent bindingComponent, final View root) {
        // Maps the layout's views once and hands them to the constructor below.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, null, DeviceListBinding.sViewsWithIds));
    }

    private DeviceListBinding(final DataBindingComponent bindingComponent, final View root, final Object[] bindings) {
        // Slot order differs from parameter order: bindings[1] is apw_list and is passed as
        // devicesList, bindings[0] is the root layout and bindings[2] is tv_no_devices. A view of
        // another type at any slot throws ClassCastException here.
        super(bindingComponent, root, 0, (RecyclerView)bindings[1], (ConstraintLayout)bindings[0], (TextView)bindings[2]);
        this.rootLayout.setTag(null);
        root.setTag(R.id.dataBinding, this);
        this.invalidateAll();
    }

    @Override
    public void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0L;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0L) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // The flag is set under the lock, and requestRebind() is called outside it.
            this.mDirtyFlags = 1L;
        }
        this.requestRebind();
    }

    static {
        (sViewsWithIds = new SparseIntArray()).put(R.id.apw_list, 1);
        DeviceListBinding.sViewsWithIds.put(R.id.tv_no_devices, 2);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns false for every id, since the layout declares no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}

/*
 * Binds the call-widget layout. The public constructor maps the inflated views into an array
 * indexed by sViewsWithIds. The private one casts slot 0 to the root layout and slot 1 to the
 * list, tags the root view with this binding and marks it dirty. The binding has no variables or
 * observed fields, so executeBindings only clears the dirty flag and a rebind never changes a
 * view.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.bluebirdcorp.eptt.android.R;

import androidx.databinding.DataBindingComponent;

public class CallWidgetBinding extends CallWidgetBaseBinding {
    /**
     * Maps the list's view id to slot 1 of the mapped array. Slot 0 is not listed here and is read
     * as the root layout, so the array size passed to mapBindings is 2.
     */
    public static final SparseIntArray sViewsWithIds;
    /**
     * Starts at -1 (every bit set), so the binding stays dirty until executeBindings() clears it.
     */
    public long mDirtyFlags = -1L;

    public CallWidgetBinding(final DataBindingComponent bindingComponent, final View root) {
        // Maps the layout's views once and hands them to the constructor below.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, null, CallWidgetBinding.sViewsWithIds));
    }

    private CallWidgetBinding(final DataBindingComponent bindingComponent, final View root, final Object[] bindings) {
        super(bindingComponent, root, 0, (ConstraintLayout)bindings[0], (RecyclerView)bindings[1]);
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
        (sViewsWithIds = new SparseIntArray()).put(R.id.rv_call_widget_list2, 1);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variable id is accepted, so every call returns false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}

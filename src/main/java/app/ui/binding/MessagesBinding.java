/*
 * Binds the messages layout. The public constructor has mapBindings fill a three-slot array, with
 * slot 0 for the root and slots 1 and 2 from sViewsWithIds. The private constructor casts them
 * into the base fields, tags the root with this binding and requests a rebind. With no variables,
 * executeBindings only clears the dirty flag.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.bluebirdcorp.eptt.android.R;

import androidx.databinding.DataBindingComponent;

public class MessagesBinding extends MessagesBaseBinding {
    public static final SparseIntArray sViewsWithIds;
    /**
     * Starts at -1 so hasPendingBindings() reports dirty until executeBindings() is called.
     */
    public long mDirtyFlags = -1L;

    public MessagesBinding(final DataBindingComponent bindingComponent, final View root) {
        // Maps the layout's views once and hands them to the constructor below.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, null, MessagesBinding.sViewsWithIds));
    }

    private MessagesBinding(final DataBindingComponent bindingComponent, final View root, final Object[] bindings) {
        // bindings[2] is rvMessagesList and bindings[1] is txtEmptyMessageThread, so the list and
        // the empty text are passed in the opposite order to their slot numbers.
        super(bindingComponent, root, 0, (CoordinatorLayout)bindings[0], (RecyclerView)bindings[2], (TextView)bindings[1]);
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
            // Any nonzero value, the initial -1 or the 1 set by invalidateAll, reads as pending.
            if (this.mDirtyFlags != 0L) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // The flag is set under the lock, then requestRebind() is called after the lock is
            // released.
            this.mDirtyFlags = 1L;
        }
        this.requestRebind();
    }

    static {
        (sViewsWithIds = new SparseIntArray()).put(R.id.txtEmptyMessageThread, 1);
        MessagesBinding.sViewsWithIds.put(R.id.rvMessagesList, 2);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns false for any variable id, since nothing is bound from data.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}

/*
 * Binds the share layout. The public constructor maps the inflated views into a six-slot array,
 * with slot 0 for the root RelativeLayout and slots 1 to 5 from sViewsWithIds. The private
 * constructor passes the typed views to the base class, keeps the root as rootLayout, tags the
 * root view with this binding and requests a rebind. There are no variables, so a rebind only
 * resets mDirtyFlags.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.bluebirdcorp.eptt.android.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.databinding.DataBindingComponent;

public class ShareBinding extends ShareBaseBinding {
    public static final SparseIntArray sViewsWithIds;
    /**
     * Root RelativeLayout from slot 0; it is the only view this binding exposes as a field.
     */
    public final RelativeLayout rootLayout;
    /**
     * Starts at -1 (every bit set), so the binding stays dirty until executeBindings() runs.
     */
    public long mDirtyFlags = -1L;

    public ShareBinding(final DataBindingComponent bindingComponent, final View root) {
        // Maps the layout's views once and hands them to the constructor below.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, null, ShareBinding.sViewsWithIds));
    }

    private ShareBinding(final DataBindingComponent bindingComponent, final View root, final Object[] bindings) {
        // bindings[5] (fab), bindings[2] (fabAttachImage) and bindings[4] (fabCamera) are cast to
        // FloatingActionButton. A layout view of another type at those ids throws
        // ClassCastException here.
        super(bindingComponent, root, 0, (FloatingActionButton)bindings[5], (FloatingActionButton)bindings[2], (FloatingActionButton)bindings[4], (TextView)bindings[3], (TextView)bindings[1]);
        this.rootLayout = (RelativeLayout)bindings[0];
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
            // Nonzero, whether -1 or 1, means a rebind is still pending.
            if (this.mDirtyFlags != 0L) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void invalidateAll() {
        // The flag is written under the lock and requestRebind() runs outside it.
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        this.requestRebind();
    }

    static {
        (sViewsWithIds = new SparseIntArray()).put(R.id.textview_share, 1);
        ShareBinding.sViewsWithIds.put(R.id.fabAttachImage, 2);
        ShareBinding.sViewsWithIds.put(R.id.textview_mail, 3);
        ShareBinding.sViewsWithIds.put(R.id.fabCamera, 4);
        ShareBinding.sViewsWithIds.put(R.id.fab, 5);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}

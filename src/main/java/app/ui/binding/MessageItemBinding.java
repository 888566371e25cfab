/*
 * Binds a message list item. mapBindings fills a seven-slot array, with slot 0 for the root and
 * slots 1 to 6 from sViewsWithIds. The private constructor casts each slot into the base class
 * fields before tagging the root view with this binding. invalidateAll then requests a first
 * rebind, which only resets mDirtyFlags because there are no variables or observed fields.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.bluebirdcorp.eptt.android.R;

import androidx.databinding.DataBindingComponent;

public class MessageItemBinding extends MessageItemBaseBinding {
    public static final SparseIntArray sViewsWithIds;
    /**
     * Starts at -1, so the binding reports dirty until executeBindings() runs.
     */
    public long mDirtyFlags = -1L;

    public MessageItemBinding(final DataBindingComponent bindingComponent, final View root) {
        // Maps the layout's views once and hands them to the constructor below.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, null, MessageItemBinding.sViewsWithIds));
    }

    private MessageItemBinding(final DataBindingComponent bindingComponent, final View root, final Object[] bindings) {
        // Parameter order differs from slot order: bindings[2] (imvAttachmentIconRx) fills
        // attachmentIcon and bindings[1] (imvMessageIconRx) fills messageIcon. Likewise,
        // bindings[5] is the receive summary and bindings[4] is the time stamp.
        super(bindingComponent, root, 0, (ImageView)bindings[2], (ImageView)bindings[1], (ConstraintLayout)bindings[6], (ConstraintLayout)bindings[0], (TextView)bindings[3], (TextView)bindings[5], (TextView)bindings[4]);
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
            // Nonzero means dirty: the field starts at -1, invalidateAll sets it to 1, and only
            // executeBindings sets it to 0.
            if (this.mDirtyFlags != 0L) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // The flag is set under the lock, and requestRebind() runs after it is released.
            this.mDirtyFlags = 1L;
        }
        this.requestRebind();
    }

    static {
        (sViewsWithIds = new SparseIntArray()).put(R.id.imvMessageIconRx, 1);
        MessageItemBinding.sViewsWithIds.put(R.id.imvAttachmentIconRx, 2);
        MessageItemBinding.sViewsWithIds.put(R.id.txtMessRx, 3);
        MessageItemBinding.sViewsWithIds.put(R.id.txtTimeStamp, 4);
        MessageItemBinding.sViewsWithIds.put(R.id.txtReceiveSummary, 5);
        MessageItemBinding.sViewsWithIds.put(R.id.newMessageIndicatorRx, 6);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns false for every variable id, as the layout binds none.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}

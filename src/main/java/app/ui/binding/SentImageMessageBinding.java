/*
 * Binds the sent image message layout. mapBindings fills 7 slots: 0 is the ConstraintLayout root,
 * and 1 to 6 come from the id table. The constructor passes the six mapped views to
 * SentImageBaseBinding and keeps the root. The only state is mDirtyFlags, which invalidateAll()
 * sets to 1 and executeBindings() clears, always under the instance lock.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.bluebirdcorp.eptt.android.R;

public class SentImageMessageBinding extends SentImageBaseBinding {

    /**
     * Six ids take slots 1 to 6, and slot 0 is the root, so mapBindings is asked for 7 slots.
     */
    public static final SparseIntArray viewsWithIds;
    public long mDirtyFlags;
    public final ConstraintLayout rootLayout;

    static {
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.imageFullMessSent, 1);
        viewsWithIds.put(R.id.layoutMain, 2);
        viewsWithIds.put(R.id.txtTimeStamp, 3);
        viewsWithIds.put(R.id.txtDeliveredState, 4);
        viewsWithIds.put(R.id.txtRead, 5);
        viewsWithIds.put(R.id.txtMessageContent, 6);
    }

    // The views are mapped once and handed to the constructor below.
    public SentImageMessageBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, null, viewsWithIds));
    }

    private SentImageMessageBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The base takes delivered state third and time stamp last. R.id.txtDeliveredState is slot
        // 4 and R.id.txtTimeStamp is slot 3, so bindings[4] and bindings[3] sit in those
        // positions.
        super(bindingComponent, root, 0, (ImageView)bindings[1], (ConstraintLayout)bindings[2], (TextView)bindings[4], (TextView)bindings[6], (TextView)bindings[5], (TextView)bindings[3]);
        // All bits set until invalidateAll() replaces them with 1.
        this.mDirtyFlags = -1L;
        // Slot 0 is the root view, kept here because the base has no field for it.
        this.rootLayout = (ConstraintLayout)bindings[0];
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
        // No variables are declared, so any id returns false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}

/*
 * Binds a layout whose root ConstraintLayout holds a SwipeRefreshLayout and a RecyclerView. The
 * public constructor has ViewDataBinding.mapBindings gather the views into a three-slot array, and
 * the private one casts them into the refresh-list base fields. mDirtyFlags tracks whether a
 * rebind is pending. No variables or observed fields exist, so a rebind only clears the flags.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bluebirdcorp.eptt.android.R;

import androidx.databinding.DataBindingComponent;

public class ChannelListBinding extends RefreshListBaseBinding  {

    public static final SparseIntArray sViewsWithIds;

    public final ConstraintLayout mboundView0;
    public long mDirtyFlags;

    public ChannelListBinding(DataBindingComponent bindingComponent, View root) {
        // Three slots: slot 0 is the root, and slots 1 and 2 are filled from the view ids listed
        // in sViewsWithIds.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
    }

    private ChannelListBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (SwipeRefreshLayout) bindings[1]
            , (RecyclerView) bindings[2]
            );
        // Starts with every bit set; invalidateAll at the end narrows it to 1, which still counts
        // as pending.
        this.mDirtyFlags = -1L;
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);

        // Lets DataBindingUtil.getBinding return this object when given the root view.
        root.setTag(R.id.dataBinding, this);
        invalidateAll();
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0x0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 1L;
        }
        requestRebind();
    }

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.channelRefreshContainer, 1);
        sViewsWithIds.put(R.id.rv_list, 2);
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

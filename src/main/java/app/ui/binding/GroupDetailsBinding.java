/*
 * Binds the group details layout. mapBindings fills an eight-slot array from the inflated tree:
 * sViewsWithIds gives slots 1 to 7, and slot 0 is read as the root. The private constructor casts
 * each slot into the base class fields. After tagging the root view with this binding it calls
 * invalidateAll, so a rebind is requested at once. Since there are no variables, executeBindings
 * only clears mDirtyFlags, and hasPendingBindings then returns false.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bluebirdcorp.eptt.android.R;

import androidx.databinding.DataBindingComponent;

public class GroupDetailsBinding extends GroupDetailsBaseBinding {
    public static final SparseIntArray sViewsWithIds;
    /**
     * Starts at -1, so the binding counts as dirty. The constructor's invalidateAll sets it to 1,
     * and executeBindings sets it to 0.
     */
    public long mDirtyFlags = -1L;

    public GroupDetailsBinding(final DataBindingComponent bindingComponent, final View root) {
        // Maps the layout's views once and hands them to the constructor below.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, null, GroupDetailsBinding.sViewsWithIds));
    }

    private GroupDetailsBinding(final DataBindingComponent bindingComponent, final View root, final Object[] bindings) {
        // Slots follow sViewsWithIds; for example, bindings[6] is rv_groupMembers and bindings[5]
        // is swl_group_member_list. Adding a view means adding its id, a new slot number 8 and a
        // count of 9 in mapBindings.
        super(bindingComponent, root, 0, (View)bindings[4], (ConstraintLayout)bindings[0], (ImageView)bindings[1], (RecyclerView)bindings[6], (SwipeRefreshLayout)bindings[5], (TextView)bindings[2], (TextView)bindings[3], (TextView)bindings[7]);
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
            // The dirty flag is written under the lock; requestRebind() runs outside it.
            this.mDirtyFlags = 1L;
        }
        this.requestRebind();
    }

    static {
        (sViewsWithIds = new SparseIntArray()).put(R.id.ivGroupIcon, 1);
        GroupDetailsBinding.sViewsWithIds.put(R.id.txtGroupName, 2);
        GroupDetailsBinding.sViewsWithIds.put(R.id.txtGroupType, 3);
        GroupDetailsBinding.sViewsWithIds.put(R.id.groupMembersDivider, 4);
        GroupDetailsBinding.sViewsWithIds.put(R.id.swl_group_member_list, 5);
        GroupDetailsBinding.sViewsWithIds.put(R.id.rv_groupMembers, 6);
        GroupDetailsBinding.sViewsWithIds.put(R.id.txtLoadingGrpMembers, 7);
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

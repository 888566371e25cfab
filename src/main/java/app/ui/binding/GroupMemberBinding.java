/*
 * Binds a group member row. The public constructor maps the layout into a six-slot array, with
 * slot 0 for the root and slots 1 to 5 from sViewsWithIds. The private constructor passes the
 * typed views to the base class, keeps the root as rootLayout, tags the root view with this
 * binding and requests a rebind. There are no variables, so a rebind only clears the dirty flag.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.bluebirdcorp.eptt.android.R;
import com.google.android.material.checkbox.MaterialCheckBox;

import androidx.databinding.DataBindingComponent;

public class GroupMemberBinding extends GroupMemberBaseBinding {
    public static final SparseIntArray sViewsWithIds;
    /**
     * Root ConstraintLayout from slot 0, held here because the base class has no root field.
     */
    public final ConstraintLayout rootLayout;
    public long mDirtyFlags = -1L;

    public GroupMemberBinding(final DataBindingComponent bindingComponent, final View root) {
        // Maps the layout's views once and hands them to the constructor below.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, null, GroupMemberBinding.sViewsWithIds));
    }

    private GroupMemberBinding(final DataBindingComponent bindingComponent, final View root, final Object[] bindings) {
        // bindings[5] is checkboxDeleteUser and bindings[2] is txtGroupMemberName. Each cast must
        // match the view type in the layout, or construction throws ClassCastException.
        super(bindingComponent, root, 0, (MaterialCheckBox)bindings[5], (ImageView)bindings[1], (TextView)bindings[3], (TextView)bindings[2], (TextView)bindings[4]);
        this.rootLayout = (ConstraintLayout)bindings[0];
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
            // Any nonzero value, whether the initial -1 or the 1 from invalidateAll, counts as
            // pending.
            if (this.mDirtyFlags != 0L) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // The dirty flag is set under the lock; requestRebind() is called outside it.
            this.mDirtyFlags = 1L;
        }
        this.requestRebind();
    }

    static {
        (sViewsWithIds = new SparseIntArray()).put(R.id.ivPresenceGrpMembers, 1);
        GroupMemberBinding.sViewsWithIds.put(R.id.txtGroupMemberName, 2);
        GroupMemberBinding.sViewsWithIds.put(R.id.txtCustomerDep, 3);
        GroupMemberBinding.sViewsWithIds.put(R.id.txtMemberType, 4);
        GroupMemberBinding.sViewsWithIds.put(R.id.checkboxDeleteUser, 5);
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

/*
 * Data binding for a group-creation layout with no variables. The constructor maps ten views, slot
 * 0 the root and slots 1 to 9 from viewIdMap, and passes slots 1 to 9 to CreateGroupBaseBinding. A
 * dirty flag alone tracks binding state, set by invalidateAll and cleared by executeBindings.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bluebirdcorp.eptt.android.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class CreateGroupBinding extends app.ui.binding.CreateGroupBaseBinding {
    public static final SparseIntArray viewIdMap;

    static {
        // Each id's number is its slot in the array built by mapBindings; slot 0 is left to the
        // root.
        viewIdMap = new SparseIntArray();
        viewIdMap.put(R.id.create_group_toolbar, 1);
        viewIdMap.put(R.id.body, 2);
        viewIdMap.put(R.id.textInputLayout, 3);
        viewIdMap.put(R.id.create_group_edit_text, 4);
        viewIdMap.put(R.id.create_group_radio_group, 5);
        viewIdMap.put(R.id.member_radio_button, 6);
        viewIdMap.put(R.id.personal_radio_button, 7);
        viewIdMap.put(R.id.createGroupRefreshContainer, 8);
        viewIdMap.put(R.id.create_group_rv, 9);
    }

    public long dirtyFlags = -1;
    public final ConstraintLayout root;

    public CreateGroupBinding(DataBindingComponent bindingComponent, View view) {
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 10, (ViewDataBinding.IncludedLayouts) null, viewIdMap));
    }
    private CreateGroupBinding(DataBindingComponent bindingComponent, View view, Object[] object) {
        // Slots are passed in the base constructor's parameter order, not slot order. Slot 2, the
        // body, comes first and slot 1, the toolbar, comes sixth, so any reordering here must
        // match both lists.
        super(bindingComponent, view, 0, (ConstraintLayout) object[2], (TextInputEditText) object[4], (RadioGroup) object[5], (SwipeRefreshLayout) object[8], (RecyclerView) object[9], (Toolbar) object[1], (RadioButton) object[6], (RadioButton) object[7], (TextInputLayout) object[3]
        );
        this.root = (ConstraintLayout) object[0];
        this.root.setTag(null);

        view.setTag(R.id.dataBinding, this);
        // Called last, after the fields and view tag are set, because it schedules a rebind of
        // this binding.
        this.invalidateAll();
    }

    // Clears the dirty flags.
    @Override
    public void executeBindings() {
        synchronized (this) {
                dirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True between invalidateAll and the next executeBindings; the initial -1 is also
            // nonzero.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    // Marks everything dirty and requests a rebind.
    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 1;
        }
        requestRebind();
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

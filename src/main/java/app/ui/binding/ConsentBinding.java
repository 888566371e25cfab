/*
 * Binds the consent layout to ConsentBaseBinding. mapBindings collects the root ConstraintLayout
 * and ten id-tagged views into an eleven-slot array. The private constructor casts each slot to
 * its view type and passes it to the base in the base's argument order, not slot order. The dirty
 * flag then marks a rebind as pending, though with no variables the rebind only resets the flag.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.bluebirdcorp.eptt.android.R;
import com.google.android.material.appbar.AppBarLayout;

import androidx.databinding.DataBindingComponent;

public class ConsentBinding extends ConsentBaseBinding  {

    public static final SparseIntArray sViewsWithIds;

    public final ConstraintLayout mboundView0;
    public long mDirtyFlags;

    public ConsentBinding(DataBindingComponent bindingComponent, View root) {
        // Eleven slots: slot 0 for the root plus the ten ids mapped in the static block.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 11, null, sViewsWithIds));
    }

    private ConsentBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order comes from sViewsWithIds and argument order from the base constructor. The
        // accept and decline buttons are slots 9 and 10, while the location and microphone texts
        // are slots 6 and 5, reversed relative to their argument positions.
        super(bindingComponent, root, 0
            , (AppBarLayout) bindings[1]
            , (Button) bindings[9]
            , (Button) bindings[10]
            , (Toolbar) bindings[2]
            , (LinearLayout) bindings[8]
            , (TextView) bindings[6]
            , (TextView) bindings[5]
            , (TextView) bindings[4]
            , (TextView) bindings[7]
            , (ScrollView) bindings[3]
            );
        this.mDirtyFlags = -1L;
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);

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
        // The index given to each id is the slot mapBindings writes that view into, so changing a
        // number here moves the view to another constructor argument.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.appBar, 1);
        sViewsWithIds.put(R.id.consent_toolbar, 2);
        sViewsWithIds.put(R.id.sv, 3);
        sViewsWithIds.put(R.id.personal_information_tv, 4);
        sViewsWithIds.put(R.id.microphone_tv, 5);
        sViewsWithIds.put(R.id.location_tv, 6);
        sViewsWithIds.put(R.id.privacy_tv, 7);
        sViewsWithIds.put(R.id.linearLayout2, 8);
        sViewsWithIds.put(R.id.consent_accept_button, 9);
        sViewsWithIds.put(R.id.consent_decline_button, 10);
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

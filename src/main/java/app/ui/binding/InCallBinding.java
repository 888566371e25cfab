/*
 * Binds the in-call layout to InCallBaseBinding. mapBindings gathers the root RelativeLayout and
 * six id-tagged views into a seven-slot array, and the private constructor casts them into the
 * base fields. The dirty flag marks a rebind as pending until executeBindings clears it; since no
 * variables exist, that reset is the whole rebind.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.bluebirdcorp.eptt.android.R;

import androidx.databinding.DataBindingComponent;

public class InCallBinding extends InCallBaseBinding  {

    public static final SparseIntArray sViewsWithIds;

    public long mDirtyFlags;

    public InCallBinding(DataBindingComponent bindingComponent, View root) {
        // Seven slots: the root in slot 0 and the six ids from the static block in slots 1 to 6.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, null, sViewsWithIds));
    }

    private InCallBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each view goes to the field of its id in sViewsWithIds. Index 1, talkerViewLayout, goes
        // to rootLayout.
        super(bindingComponent, root, 0
            , (RelativeLayout) bindings[0]
            , (ImageView) bindings[2]
            , (ImageView) bindings[4]
            , (ImageView) bindings[5]
            , (RecyclerView) bindings[6]
            , (ConstraintLayout) bindings[1]
            , (TextView) bindings[3]
            );
        this.mDirtyFlags = -1L;
        // talkerLayout holds slot 0, the root, so this clears the root's tag; it has to follow
        // super, which is what assigns the field.
        this.talkerLayout.setTag(null);

        // Registers this binding on the root so DataBindingUtil.getBinding can find it.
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
        // The numbers are slot indices in the mapped array, which the private constructor reads to
        // pick each view.
        sViewsWithIds.put(R.id.talkerViewLayout, 1);
        sViewsWithIds.put(R.id.imvInCallRecoding, 2);
        sViewsWithIds.put(R.id.txtCallStatus, 3);
        sViewsWithIds.put(R.id.imvInClassicCallMess, 4);
        sViewsWithIds.put(R.id.imvAudioPath, 5);
        sViewsWithIds.put(R.id.rvInCallPart, 6);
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

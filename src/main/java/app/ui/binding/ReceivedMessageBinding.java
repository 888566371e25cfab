/*
 * Data binding for a received-message row, with no variables. Its constructor maps fifteen slots:
 * slot 0 is the root, slots 1 and 2 are two included layouts whose bindings become
 * imageMessageBinding and fullMessageBinding, and slots 3 to 14 come from viewIdMap. The two child
 * bindings are linked to this one and driven with it. executeBindings runs them after clearing its
 * own flag, hasPendingBindings asks them too, and invalidateAll invalidates them before requesting
 * a rebind.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.bluebirdcorp.eptt.android.R;

public class ReceivedMessageBinding extends app.ui.binding.MessageDetailBindingBase {
    public static final ViewDataBinding.IncludedLayouts includedLayouts;
    public static final android.util.SparseIntArray viewIdMap;

    static {
        // Fifteen slots, matching the count passed to ViewDataBinding.mapBindings.
        includedLayouts = new ViewDataBinding.IncludedLayouts(15);
        // The include names, slots and layout ids line up by position: receive_image_view goes to
        // slot 1, the image binding, and receive_image_text_view goes to slot 2, the full-message
        // binding.
        String[] includes0 = new String[] {"receive_image_view", "receive_image_text_view"};

        // Included layouts of the root view, with their slots and layout ids.
        includedLayouts.layouts[0] = includes0;
        includedLayouts.indexes[0] = new int[] {1, 2};
        includedLayouts.layoutIds[0] = new int[] {
                R.layout.receive_image_view,R.layout.receive_image_text_view};
        viewIdMap = new android.util.SparseIntArray();
        // Each id's number is its slot in the mapped array; none reuses 0, 1 or 2.
        viewIdMap.put(R.id.layoutTimeBannerRx, 3);
        viewIdMap.put(R.id.txtMessageTimeStamp, 4);
        viewIdMap.put(R.id.mainView, 5);
        viewIdMap.put(R.id.txtSenderName, 6);
        viewIdMap.put(R.id.txtTimeStamp, 7);
        viewIdMap.put(R.id.txtMessageContent, 8);
        viewIdMap.put(R.id.rxTextGroup, 9);
        viewIdMap.put(R.id.rxNewMessageViewGroup, 10);
        viewIdMap.put(R.id.rxImagedGroup, 11);
        viewIdMap.put(R.id.fullRxMessageGroup, 12);
        viewIdMap.put(R.id.oldVsNewMessReceived, 13);
        viewIdMap.put(R.id.txtNewMessCount, 14);
    }

    public long dirtyFlags = -1;
    public final ConstraintLayout root;

    public ReceivedMessageBinding(DataBindingComponent bindingComponent, View view) {
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 15, includedLayouts, viewIdMap));
    }
    private ReceivedMessageBinding(DataBindingComponent bindingComponent, View view, Object[] object) {
        // Arguments follow the base constructor's order, not slot order: slot 12 comes first and
        // slot 7 last, and the two child bindings are cast from slots 2 and 1.
        super(bindingComponent, view, 2, (Group) object[12], (LinearLayout) object[3], (ConstraintLayout) object[5], (LinearLayout) object[13], (FullMessageBindingBase) object[2], (ImageMessageBindingBase) object[1], (Group) object[11], (Group) object[10], (Group) object[9], (TextView) object[8], (TextView) object[4], (TextView) object[14], (TextView) object[6], (TextView) object[7]
        );
        this.root = (ConstraintLayout) object[0];
        this.root.setTag(null);
        ViewDataBinding fullMessageBinding = this.fullMessageBinding;
        if (fullMessageBinding != null) {
            // Links each included binding to this one as its parent. An included layout that was
            // not inflated is skipped here, yet executeBindings, hasPendingBindings and
            // invalidateAll still call it.
            setContainedBinding(fullMessageBinding);
        }
        ViewDataBinding imageMessageBinding = this.imageMessageBinding;
        if (imageMessageBinding != null) {
            setContainedBinding(imageMessageBinding);
        }
        view.setTag(R.id.dataBinding, this);
        invalidateAll();
    }

    // Clears the dirty flags and runs the included bindings.
    @Override
    public void executeBindings() {
        synchronized(this) {
                dirtyFlags = 0;
        }
        // Runs after this binding's own flag is cleared, the image child first and then the
        // full-message child.
        executeBindingsOn(imageMessageBinding);
        executeBindingsOn(fullMessageBinding);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        // The row counts as pending if it or either child has work.
        if (imageMessageBinding.hasPendingBindings()) {
            return true;
        }
        if (fullMessageBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    // Marks everything dirty, including the included bindings, and requests a rebind.
    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Any nonzero value marks this binding dirty for hasPendingBindings.
            dirtyFlags = 4;
        }
        // Children are invalidated before requestRebind so the scheduled pass finds them dirty
        // too.
        imageMessageBinding.invalidateAll();
        fullMessageBinding.invalidateAll();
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

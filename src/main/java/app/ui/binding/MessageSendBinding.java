/*
 * Binds a sent-message item layout to ChatItemBaseBinding: two icons, a new-message indicator and
 * five texts under a root ConstraintLayout. mapBindings fills a nine-slot array, and the private
 * constructor hands all nine slots to the base, including the root in slot 0. The flag methods
 * then track whether a rebind is pending.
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

public class MessageSendBinding extends ChatItemBaseBinding  {

    public static final SparseIntArray sViewsWithIds;

    public long mDirtyFlags;

    public MessageSendBinding(DataBindingComponent bindingComponent, View root) {
        // Nine slots: slot 0 for the root and slots 1 to 8 for the ids listed in the static block.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, null, sViewsWithIds));
    }

    private MessageSendBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (ImageView) bindings[2]
            , (ImageView) bindings[1]
            , (ConstraintLayout) bindings[8]
            , (ConstraintLayout) bindings[0]
            , (TextView) bindings[5]
            , (TextView) bindings[3]
            , (TextView) bindings[6]
            , (TextView) bindings[4]
            , (TextView) bindings[7]
            );
        this.mDirtyFlags = -1L;
        // rootLayout is a base-class field, so its tag can only be cleared after super has
        // assigned it.
        this.rootLayout.setTag(null);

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
        // Schedules the rebind rather than running it now; hasPendingBindings reports true until
        // executeBindings resets the flags.
        requestRebind();
    }

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.imvMessageIconSend, 1);
        sViewsWithIds.put(R.id.imvAttachmentIconSend, 2);
        sViewsWithIds.put(R.id.txtGroupOrAdhcoContact, 3);
        sViewsWithIds.put(R.id.txtSentSummary, 4);
        sViewsWithIds.put(R.id.txtDeliveryStatus, 5);
        sViewsWithIds.put(R.id.txtReadStatus, 6);
        sViewsWithIds.put(R.id.txtTimeStamp, 7);
        sViewsWithIds.put(R.id.newMessageIndicatorSend, 8);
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

/*
 * Binds a message compose screen. Eighteen ids plus the root fill a 19-slot array;
 * MessageComposeBindingBase keeps the widgets and this class keeps the root CoordinatorLayout.
 * setModel accepts a view model but stores nothing, and setVariable rejects every variable. So no
 * view model data reaches the views through this binding, and a binding pass only clears
 * dirtyFlags.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bluebirdcorp.eptt.android.R;
import com.google.android.material.textfield.TextInputEditText;
import com.milalia.eptt.android.viewmodel.MessageComposeViewModel;

public class MessageComposeBinding extends MessageComposeBindingBase {
    public static final SparseIntArray viewIdIndexes = new SparseIntArray();

    static {
        viewIdIndexes.put(R.id.toolbar, 1);
        viewIdIndexes.put(R.id.txtToolBarTitle, 2);
        viewIdIndexes.put(R.id.constraintLayout, 3);
        viewIdIndexes.put(R.id.swipeRefresh, 4);
        viewIdIndexes.put(R.id.rvMessages, 5);
        viewIdIndexes.put(R.id.txtNewConversation, 6);
        viewIdIndexes.put(R.id.txtLoadMore, 7);
        viewIdIndexes.put(R.id.emptyConversationGroup, 8);
        viewIdIndexes.put(R.id.firstMessageSent, 9);
        viewIdIndexes.put(R.id.imvScrollToBottom, 10);
        viewIdIndexes.put(R.id.newMessageIconViewGroup, 11);
        viewIdIndexes.put(R.id.chatBox, 12);
        viewIdIndexes.put(R.id.imageAttachmentGroup, 13);
        viewIdIndexes.put(R.id.rvAttachedImages, 14);
        viewIdIndexes.put(R.id.messageComposeDivider, 15);
        viewIdIndexes.put(R.id.ivAttach, 16);
        viewIdIndexes.put(R.id.edtMessageCompose, 17);
        viewIdIndexes.put(R.id.imvSend, 18);
    }

    public final CoordinatorLayout rootLayout;

    public long dirtyFlags = -1L;

    public MessageComposeBinding(final DataBindingComponent bindingComponent, final View root) {
        // The size 19 is the 18 ids plus the root.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 19, null, viewIdIndexes));
    }

    // views are indexed as in viewIdIndexes, with the root at 0
    private MessageComposeBinding(final DataBindingComponent bindingComponent, final View root, final Object[] views) {
        // Arguments follow the base's parameter order, so chatBox (views[12]) comes first.
        // views[15] is passed as a plain View because only View is required. views[9] must be a
        // ProgressBar or its cast throws.
        super(bindingComponent, root, 0, (ConstraintLayout) views[12], (ConstraintLayout) views[3],
                (TextInputEditText) views[17], (Group) views[8], (ProgressBar) views[9], (Group) views[13],
                (ImageView) views[10], (ImageView) views[18], (ImageView) views[16], (View) views[15],
                (Group) views[11], (RecyclerView) views[14], (RecyclerView) views[5],
                (SwipeRefreshLayout) views[4], (Toolbar) views[1], (TextView) views[7], (TextView) views[6],
                (TextView) views[2]);
        this.rootLayout = (CoordinatorLayout) views[0];
        this.rootLayout.setTag(null);
        // Stores the binding under R.id.dataBinding so the library can find it from the root view.
        root.setTag(R.id.dataBinding, this);
        invalidateAll();
    }

    @Override
    public void executeBindings() {
        synchronized (this) {
            dirtyFlags = 0L;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Uses the value 2 where the other bindings use 1. Either way dirtyFlags is nonzero,
            // so hasPendingBindings reports true until executeBindings sets it to 0.
            dirtyFlags = 2L;
        }
        requestRebind();
    }

    /**
     * Ignores the model: nothing is stored or observed and no rebind is requested, so calling this
     * changes nothing the views show.
     */
    @Override
    public void setModel(final MessageComposeViewModel model) {
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Rejects every variable id, so a model set through the generic path is also refused with
        // false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields are observed, so no change ever triggers a rebind.
        return false;
    }
}

/*
 * Binds an email compose form. The public constructor maps nine view ids plus the root into a
 * ten-slot array. The private constructor passes the slots to FormBaseBinding and keeps the root
 * CoordinatorLayout itself. Nothing is bound to variables, so the binding cycle only moves
 * dirtyFlags between pending (nonzero) and clean (zero).
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.bluebirdcorp.eptt.android.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class EmailComposeBinding extends FormBaseBinding {
    public static final SparseIntArray viewIdIndexes = new SparseIntArray();

    static {
        viewIdIndexes.put(R.id.appBar, 1);
        viewIdIndexes.put(R.id.toolbar, 2);
        viewIdIndexes.put(R.id.send_icon, 3);
        viewIdIndexes.put(R.id.email_address_layout, 4);
        viewIdIndexes.put(R.id.email_adr, 5);
        viewIdIndexes.put(R.id.phone_number_layout, 6);
        viewIdIndexes.put(R.id.phone_num, 7);
        viewIdIndexes.put(R.id.support_message_text_layout, 8);
        viewIdIndexes.put(R.id.msg, 9);
    }

    public final CoordinatorLayout rootLayout;

    /**
     * Starts at -1 so the binding is pending from the start; invalidateAll later sets it to 1 and
     * executeBindings sets it to 0.
     */
    public long dirtyFlags = -1L;

    public EmailComposeBinding(final DataBindingComponent bindingComponent, final View root) {
        // The size 10 is the nine ids in viewIdIndexes plus the root at slot 0.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 10, null, viewIdIndexes));
    }

    // views are indexed as in viewIdIndexes, with the root at 0
    private EmailComposeBinding(final DataBindingComponent bindingComponent, final View root, final Object[] views) {
        // The message input, views[9], is passed before the phone input, views[7]. Position in the
        // superclass parameter list, not slot number, decides which field each one ends up in.
        super(bindingComponent, root, 0, (AppBarLayout) views[1], (TextInputLayout) views[4],
                (TextInputEditText) views[5], (TextInputEditText) views[9], (TextInputEditText) views[7],
                (TextInputLayout) views[6], (ImageView) views[3], (TextInputLayout) views[8], (Toolbar) views[2]);
        this.rootLayout = (CoordinatorLayout) views[0];
        this.rootLayout.setTag(null);
        // Stores the binding on the root under R.id.dataBinding, where the data binding library
        // looks it up from a view.
        root.setTag(R.id.dataBinding, this);
        invalidateAll();
    }

    @Override
    public void executeBindings() {
        synchronized (this) {
            // No view values are written; this only clears the pending state.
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
            dirtyFlags = 1L;
        }
        // Schedules a binding pass. With no variables, that pass only resets dirtyFlags to 0.
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Every variable id is rejected, because this binding declares none.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}

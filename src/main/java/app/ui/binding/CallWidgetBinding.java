package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.bluebirdcorp.eptt.android.R;

import support.databinding.BindingComponent;

/**
 * Binding for the call widget. One id plus the root give a view array of 2 slots.
 */
public class CallWidgetBinding extends CallWidgetBaseBinding {
    public static final SparseIntArray sViewsWithIds;
    /**
     * Starts at -1 (every bit set), so the binding stays dirty until b() clears it.
     */
    public long mDirtyFlags = -1L;

    public CallWidgetBinding(final BindingComponent bindingComponent, final View root) {
        // Maps the layout's views once and hands them to the constructor below.
        this(bindingComponent, root, ViewDataBinding.j(bindingComponent, root, 2, null, CallWidgetBinding.sViewsWithIds));
    }

    private CallWidgetBinding(final BindingComponent bindingComponent, final View root, final Object[] bindings) {
        // The root is slot 0 and the list is slot 1, matching the single entry in the static
        // block.
        super(bindingComponent, root, 0, (ConstraintLayout)bindings[0], (RecyclerView)bindings[1]);
        // rootLayout is set by the base constructor, so it is not null here.
        this.rootLayout.setTag(null);
        // Stores this binding on the root view.
        root.setTag(R.id.dataBinding, this);
        // Marks the binding dirty and requests the first rebind.
        this.g();
    }

    @Override
    public void b() {
        synchronized (this) {
            this.mDirtyFlags = 0L;
        }
    }

    @Override
    public boolean e() {
        synchronized (this) {
            if (this.mDirtyFlags != 0L) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void g() {
        synchronized (this) {
            // The flag is set under the lock, and l() is called outside it.
            this.mDirtyFlags = 1L;
        }
        this.l();
    }

    static {
        (sViewsWithIds = new SparseIntArray()).put(R.id.rv_call_widget_list2, 1);
    }
}

/*
 * Binds the splash layout. mapBindings fills a five-slot array, with slot 0 for the root and slots
 * 1 to 4 from sViewsWithIds (logo, version, progress, progress_bar). The private constructor casts
 * the slots to the base class's parameter types, keeps the root as rootLayout, tags the root view
 * with this binding and requests a first rebind. With no variables, executeBindings only clears
 * mDirtyFlags.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.bluebirdcorp.eptt.android.R;

import androidx.databinding.DataBindingComponent;

public class SplashBinding extends SplashBaseBinding {
    public static final SparseIntArray sViewsWithIds;
    public final ConstraintLayout rootLayout;
    /**
     * Starts at -1, is set to 1 by invalidateAll in the constructor and to 0 by executeBindings;
     * any nonzero value reads as pending.
     */
    public long mDirtyFlags = -1L;

    public SplashBinding(final DataBindingComponent bindingComponent, final View root) {
        // Maps the layout's views once and hands them to the constructor below.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, null, SplashBinding.sViewsWithIds));
    }

    private SplashBinding(final DataBindingComponent bindingComponent, final View root, final Object[] bindings) {
        // bindings[3] (progress) fills the progress text and bindings[2] (version) fills the
        // version text, so slot order and parameter order differ. An extra view needs a new id in
        // sViewsWithIds and a larger count in mapBindings.
        super(bindingComponent, root, 0, (ImageView)bindings[1], (TextView)bindings[3], (ProgressBar)bindings[4], (TextView)bindings[2]);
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
            if (this.mDirtyFlags != 0L) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // The flag is written under the lock and requestRebind() runs after it.
            this.mDirtyFlags = 1L;
        }
        this.requestRebind();
    }

    static {
        (sViewsWithIds = new SparseIntArray()).put(R.id.logo, 1);
        SplashBinding.sViewsWithIds.put(R.id.version, 2);
        SplashBinding.sViewsWithIds.put(R.id.progress, 3);
        SplashBinding.sViewsWithIds.put(R.id.progress_bar, 4);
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

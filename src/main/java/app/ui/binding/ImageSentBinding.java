package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.bluebirdcorp.eptt.android.R;

import androidx.databinding.DataBindingComponent;

/**
 * Binding for the sent-image layout. Five child views are mapped by id, and slot 0 holds the root
 * layout, so the view array has 6 slots.
 */
public class ImageSentBinding extends SentImageTextBaseBinding {
    public static final SparseIntArray sViewsWithIds;
    public final ConstraintLayout rootLayout;
    /**
     * Starts at -1 (all bits set) so the binding counts as dirty until executeBindings() clears it.
     */
    public long mDirtyFlags = -1L;
    
    static {
        sViewsWithIds = new SparseIntArray();
        // The number given to each id is its index in the array that mapBindings fills, and the
        // constructor casts by those same indexes.
        ImageSentBinding.sViewsWithIds.put(R.id.mainImageLayout, 1);
        ImageSentBinding.sViewsWithIds.put(R.id.txtTimeStampImageSent, 2);
        ImageSentBinding.sViewsWithIds.put(R.id.txtDeliveredStateImgSent, 3);
        ImageSentBinding.sViewsWithIds.put(R.id.txtReadImageSent, 4);
        ImageSentBinding.sViewsWithIds.put(R.id.imageOnlyMessSent, 5);
    }

    public ImageSentBinding(final DataBindingComponent bindingComponent, final View root) {
        // Maps the layout's views once and hands them to the constructor below.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, null, ImageSentBinding.sViewsWithIds));
    }

    private ImageSentBinding(final DataBindingComponent bindingComponent, final View root, final Object[] bindings) {
        // Slot order here must match the base constructor's parameters: image, main layout,
        // delivered, read, then time stamp.
        super(bindingComponent, root, 0, (ImageView)bindings[5], (ConstraintLayout)bindings[1], (TextView)bindings[3], (TextView)bindings[4], (TextView)bindings[2]);
        this.rootLayout = (ConstraintLayout)bindings[0];
        // Clears the root's tag so a leftover layout tag is not taken for a binding.
        this.rootLayout.setTag(null);
        // Stores this binding on the root view under R.id.dataBinding so it can be found from the
        // view later.
        root.setTag(R.id.dataBinding, this);
        // Marks the binding dirty and requests a rebind, after every field has been set.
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
            this.mDirtyFlags = 1L;
        }
        this.requestRebind();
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

/*
 * Binds an item layout (a root ConstraintLayout with two ImageViews) to ImagePairBaseBinding.
 * mapBindings fills a three-slot array: slot 1, ivImage, becomes firstImage and slot 2, ivSelect,
 * becomes secondImage. The dirty flag starts pending and executeBindings clears it. There is
 * nothing else to write, since setVariable accepts no variables.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.bluebirdcorp.eptt.android.R;

import androidx.databinding.DataBindingComponent;

public class ImageSelectItemBinding extends ImagePairBaseBinding  {

    public static final SparseIntArray sViewsWithIds;

    public final ConstraintLayout mboundView0;
    public long mDirtyFlags;

    public ImageSelectItemBinding(DataBindingComponent bindingComponent, View root) {
        // Three slots: the root plus the two ids mapped below.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
    }

    private ImageSelectItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (ImageView) bindings[1]
            , (ImageView) bindings[2]
            );
        this.mDirtyFlags = -1L;
        this.mboundView0 = (ConstraintLayout) bindings[0];
        // Clears the tag mapBindings used to locate the root.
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
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.ivImage, 1);
        sViewsWithIds.put(R.id.ivSelect, 2);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returning false tells the caller that variableId is not a variable of this layout, so
        // nothing is stored.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}

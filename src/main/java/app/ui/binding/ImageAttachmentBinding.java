/*
 * Binds an image attachment layout (a root FrameLayout with a thumbnail frame and three
 * ImageViews) to IconsBaseBinding. mapBindings places the root and the four id-tagged views into a
 * five-slot array. The private constructor passes slots 2, 3, 4 and 1 to the base in that order
 * and keeps the root itself. The flag methods only track whether a rebind is pending.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

import com.bluebirdcorp.eptt.android.R;

import androidx.databinding.DataBindingComponent;

public class ImageAttachmentBinding extends IconsBaseBinding  {

    public static final SparseIntArray sViewsWithIds;

    /**
     * Despite the 3 in its name, this holds slot 0, the root FrameLayout; slot 3 is the
     * detachImage view.
     */
    public final FrameLayout mboundView3;
    public long mDirtyFlags;

    public ImageAttachmentBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
    }

    private ImageAttachmentBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (ImageView) bindings[2]
            , (ImageView) bindings[3]
            , (ImageView) bindings[4]
            , (FrameLayout) bindings[1]
            );
        this.mDirtyFlags = -1L;
        this.mboundView3 = (FrameLayout) bindings[0];
        // Clears the tag mapBindings read to find the root view.
        this.mboundView3.setTag(null);

        root.setTag(R.id.dataBinding, this);
        invalidateAll();
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            // Resetting the flags is all a rebind does here, since setVariable accepts no
            // variables.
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
        sViewsWithIds.put(R.id.thumbnailBounds, 1);
        sViewsWithIds.put(R.id.attachImageToSend, 2);
        sViewsWithIds.put(R.id.detachImage, 3);
        sViewsWithIds.put(R.id.selectedImage, 4);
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

/*
 * Binds an image picker layout to ImageSelectionBaseBinding: a root LinearLayout with a header of
 * cancel and done buttons and a count text, plus a RecyclerView, a ProgressBar and an empty-state
 * text. mapBindings fills an eight-slot array that the private constructor casts into the base
 * fields. The static inflate method builds the layout through DataBindingUtil. Pending-rebind
 * state lives in mDirtyFlags.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.bluebirdcorp.eptt.android.R;

import androidx.databinding.DataBindingComponent;

public class ImagePickerBinding extends ImageSelectionBaseBinding  {

    public static final SparseIntArray sViewsWithIds;

    public final LinearLayout mboundView0;
    public long mDirtyFlags;

    public ImagePickerBinding(DataBindingComponent bindingComponent, View root) {
        // Eight slots: the root in slot 0 and the seven ids from the static block in slots 1 to 7.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, null, sViewsWithIds));
    }

    private ImagePickerBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The base stores the cancel button from slot 2, the done button from slot 4, the progress
        // bar from 6, the list from 5, the empty text from 7 and the count text from 3.
        super(bindingComponent, root, 0
            , (ImageButton) bindings[2]
            , (ImageButton) bindings[4]
            , (ConstraintLayout) bindings[1]
            , (ProgressBar) bindings[6]
            , (RecyclerView) bindings[5]
            , (TextView) bindings[7]
            , (TextView) bindings[3]
            );
        this.mDirtyFlags = -1L;
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);

        root.setTag(R.id.dataBinding, this);
        invalidateAll();
    }

    // Inflates image_picker; the mapper hands back this binding.
    public static ImagePickerBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // With attachToRoot false the view is not added to root, which then only supplies layout
        // parameters; root may also be null, in which case nothing is attached.
        return DataBindingUtil.inflate(inflater, R.layout.image_picker, root, attachToRoot);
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
        sViewsWithIds.put(R.id.headerContainer, 1);
        sViewsWithIds.put(R.id.btnCancelSelection, 2);
        sViewsWithIds.put(R.id.txtSelectedImagesCount, 3);
        sViewsWithIds.put(R.id.btnSelectionDone, 4);
        sViewsWithIds.put(R.id.recycler, 5);
        sViewsWithIds.put(R.id.progress, 6);
        sViewsWithIds.put(R.id.tvEmpty, 7);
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

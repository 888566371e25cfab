/*
 * Binds an overlay layout to ChatWidgetBaseBinding. mapBindings collects the root ConstraintLayout
 * and eleven id-tagged views into a twelve-slot array, which the private constructor casts and
 * passes to the base in the base's own argument order. The base keeps the views as public fields.
 * mDirtyFlags is set pending at construction and cleared by executeBindings, the only work a
 * rebind does here because no variables exist.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.eschatwidget.ESChatWidget;

import androidx.databinding.DataBindingComponent;

public class SurveillanceOverlayBinding extends ChatWidgetBaseBinding  {

    public static final SparseIntArray sViewsWithIds;

    public long mDirtyFlags;

    public SurveillanceOverlayBinding(DataBindingComponent bindingComponent, View root) {
        // Twelve slots: the root in slot 0 and the eleven ids from the static block in slots 1 to
        // 11.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 12, null, sViewsWithIds));
    }

    private SurveillanceOverlayBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The base class stores index 1, surveillance_overlay, as surveillanceOverlay. Index 11,
        // ptt_button_placeholder, is passed in the pttPlaceholder slot but the base class drops
        // it. Indices 3 and 10 are dropped as well.
        super(bindingComponent, root, 0
            , (ESChatWidget) bindings[4]
            , (FragmentContainerView) bindings[9]
            , (ConstraintLayout) bindings[6]
            , (FragmentContainerView) bindings[3]
            , (FrameLayout) bindings[2]
            , (ConstraintLayout) bindings[0]
            , (FrameLayout) bindings[11]
            , (LinearLayout) bindings[10]
            , (FrameLayout) bindings[1]
            , (TextView) bindings[8]
            , (TextView) bindings[7]
            , (ImageView) bindings[5]
            );
        this.mDirtyFlags = -1L;
        // Clears the root's tag through contentLayout, which the base constructor assigned from
        // slot 0.
        this.contentLayout.setTag(null);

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
        // Each number is the slot the view lands in; the constructor's casts must match the view
        // types at those ids, or construction throws ClassCastException.
        sViewsWithIds.put(R.id.surveillance_overlay, 1);
        sViewsWithIds.put(R.id.minimize_widget_overlay, 2);
        sViewsWithIds.put(R.id.fragmentContainer, 3);
        sViewsWithIds.put(R.id.eschat_widget, 4);
        sViewsWithIds.put(R.id.widget_min_icon, 5);
        sViewsWithIds.put(R.id.eschat_widget_inner, 6);
        sViewsWithIds.put(R.id.tv_widget_title, 7);
        sViewsWithIds.put(R.id.tv_widget_subtitle, 8);
        sViewsWithIds.put(R.id.eschat_widget_container, 9);
        sViewsWithIds.put(R.id.snackbar_anchor_activity, 10);
        sViewsWithIds.put(R.id.ptt_button_placeholder, 11);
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

/*
 * Wraps the headset scan screen under a root ConstraintLayout. The screen has an app bar with a
 * toolbar, a linear progress indicator, a radio group, five radio buttons, two title text views
 * and a RecyclerView. The public constructor collects all twelve views in one mapBindings walk,
 * and the private one casts each slot and passes it to AudioSettingsBaseBinding. Nothing is
 * data-bound, so invalidateAll and executeBindings only set and clear the pending flag.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.bluebirdcorp.eptt.android.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public class HeadsetScanBinding extends AudioSettingsBaseBinding {
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Non-zero from the start; invalidateAll then sets it to 1 and executeBindings sets it to 0.
     */
    public long mDirtyFlags = -1L;
    public final ConstraintLayout mboundView0;

    static {
        sViewsWithIds.put(R.id.appBar, 1);
        sViewsWithIds.put(R.id.bt_toolbar, 2);
        sViewsWithIds.put(R.id.scan_in_progress_indicator, 3);
        sViewsWithIds.put(R.id.tv_headset_type_title, 4);
        sViewsWithIds.put(R.id.headset_type, 5);
        sViewsWithIds.put(R.id.rb_headset_toggle, 6);
        sViewsWithIds.put(R.id.rb_headset_two_pulse, 7);
        sViewsWithIds.put(R.id.rb_headset_bt_spp, 8);
        sViewsWithIds.put(R.id.rb_headset_bt_le, 9);
        sViewsWithIds.put(R.id.rb_headset_none, 10);
        sViewsWithIds.put(R.id.tv_ble_scan_title, 11);
        sViewsWithIds.put(R.id.rv_ble_scan_list, 12);
    }

    public HeadsetScanBinding(DataBindingComponent bindingComponent, View root) {
        // Thirteen slots: the root at 0 and the twelve registered ids at 1 to 12.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 13, null, sViewsWithIds));
    }

    private HeadsetScanBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order and argument order differ: the radio buttons are passed as slots 9, 8, 10, 6
        // and 7 in that order. Any change to the ids above must keep each cast on its matching
        // parameter.
        super(bindingComponent, root, 0, (AppBarLayout) bindings[1], (Toolbar) bindings[2], (RadioGroup) bindings[5], (AppCompatRadioButton) bindings[9], (AppCompatRadioButton) bindings[8], (AppCompatRadioButton) bindings[10], (AppCompatRadioButton) bindings[6], (AppCompatRadioButton) bindings[7], (RecyclerView) bindings[12], (LinearProgressIndicator) bindings[3], (TextView) bindings[11], (TextView) bindings[4]);
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        root.setTag(R.id.dataBinding, this);
        invalidateAll();
    }

    @Override // androidx.databinding.ViewDataBinding
    public void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0L;
        }
    }

    @Override // androidx.databinding.ViewDataBinding
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True from construction until the first executeBindings, because the constructor's
            // invalidateAll leaves the flag at 1.
            return this.mDirtyFlags != 0;
        }
    }

    @Override // androidx.databinding.ViewDataBinding
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        requestRebind();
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

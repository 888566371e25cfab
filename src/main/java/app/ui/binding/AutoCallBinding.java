/*
 * Binds the auto-call settings screen. The public constructor scans the inflated view tree once
 * and uses viewIdIndexes to put each view it finds at a fixed slot in an array. The private
 * constructor then passes those slots to AutoCallBindingBase, so its fields point straight at the
 * widgets. Nothing is bound to variables or observable fields, so the binding cycle only moves
 * dirtyFlags between nonzero (pending) and zero (clean). invalidateAll runs at the end of
 * construction: it marks the binding pending and asks the library to schedule a pass that ends in
 * executeBindings.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.bluebirdcorp.eptt.android.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class AutoCallBinding extends AutoCallBindingBase {
    /**
     * Maps each layout view id to its slot in the array built by mapBindings, and slots 1 to 23
     * are each used once. If an id isn't found in the tree, its slot stays null, and the casts
     * below pass that null on.
     */
    public static final SparseIntArray viewIdIndexes = new SparseIntArray();

    static {
        viewIdIndexes.put(R.id.appBar, 1);
        viewIdIndexes.put(R.id.toolbar, 2);
        viewIdIndexes.put(R.id.radio_button_strip, 3);
        viewIdIndexes.put(R.id.auto_call_radio_default, 4);
        viewIdIndexes.put(R.id.auto_call_radio_history, 5);
        viewIdIndexes.put(R.id.auto_call_radio_recording, 6);
        viewIdIndexes.put(R.id.auto_call_radio_custom, 7);
        viewIdIndexes.put(R.id.spinner, 8);
        viewIdIndexes.put(R.id.layout1_voice_bursts_per_call, 9);
        viewIdIndexes.put(R.id.input1_voice_bursts_per_call, 10);
        viewIdIndexes.put(R.id.layout2_floor_idle_duration, 11);
        viewIdIndexes.put(R.id.input2_floor_idle_duration, 12);
        viewIdIndexes.put(R.id.layout3_delay_between_calls, 13);
        viewIdIndexes.put(R.id.input3_delay_between_calls, 14);
        viewIdIndexes.put(R.id.layout4_floor_granted_duration, 15);
        viewIdIndexes.put(R.id.input4_floor_granted_duration, 16);
        viewIdIndexes.put(R.id.layout5_start_delay, 17);
        viewIdIndexes.put(R.id.input5_start_delay, 18);
        // This is the one id taken from a different resource class. It is cast to LinearLayout
        // below, so the view with this id must be a LinearLayout or the cast throws
        // ClassCastException.
        viewIdIndexes.put(com.britetia.csmlib.R.id.linearLayout, 19);
        viewIdIndexes.put(R.id.layout6_email_after_call_num, 20);
        viewIdIndexes.put(R.id.input_6_email_after_call_num, 21);
        viewIdIndexes.put(R.id.switcharoo, 22);
        viewIdIndexes.put(R.id.act_start_stop_button, 23);
    }

    public final CoordinatorLayout rootLayout;

    /**
     * Pending-work flags, read and written under this object's monitor. The value starts at -1
     * (all bits set), so the binding counts as pending even before the constructor's invalidateAll
     * sets it to 1.
     */
    public long dirtyFlags = -1L;

    public AutoCallBinding(final DataBindingComponent bindingComponent, final View root) {
        // The array size 24 is the 23 mapped ids plus the root. It has to grow with viewIdIndexes,
        // or a new index would fall outside the array.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 24, null, viewIdIndexes));
    }

    // views are indexed as in viewIdIndexes, with the root at 0
    private AutoCallBinding(final DataBindingComponent bindingComponent, final View root, final Object[] views) {
        // Arguments follow the base constructor's parameter order, not slot order. For example,
        // views[23], the start/stop button, comes first, and views[7], the custom radio, comes
        // before views[4] to views[6]. A view of the wrong type makes its cast throw here.
        super(bindingComponent, root, 0, (AppCompatButton) views[23], (AppBarLayout) views[1],
                (RadioButton) views[7], (RadioButton) views[4], (RadioButton) views[5], (RadioButton) views[6],
                (TextInputEditText) views[10], (TextInputEditText) views[12], (TextInputEditText) views[14],
                (TextInputEditText) views[16], (TextInputEditText) views[18], (TextInputEditText) views[21],
                (TextInputLayout) views[9], (TextInputLayout) views[11], (TextInputLayout) views[13],
                (TextInputLayout) views[15], (TextInputLayout) views[17], (TextInputLayout) views[20],
                (LinearLayout) views[19], (RadioGroup) views[3], (AppCompatSpinner) views[8],
                (SwitchMaterial) views[22], (Toolbar) views[2]);
        this.rootLayout = (CoordinatorLayout) views[0];
        // Clears the root's plain tag once mapping is done. The binding itself is kept under the
        // keyed R.id.dataBinding tag on the next line, which is where the data binding library
        // looks it up from a view.
        this.rootLayout.setTag(null);
        root.setTag(R.id.dataBinding, this);
        // Runs last, after both tags are set, so the first pass it schedules sees a fully built
        // binding.
        invalidateAll();
    }

    @Override
    public void executeBindings() {
        synchronized (this) {
            // No view values are written. The pass only marks the binding clean, so
            // hasPendingBindings turns false.
            dirtyFlags = 0L;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Returns true from construction until the first executeBindings, and again after each
            // invalidateAll.
            return dirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returning false tells the library that no variable id is known here, so any attempt to
        // set a variable is rejected.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered (the local field count passed up is 0), so a change
        // never calls for a rebind.
        return false;
    }
}

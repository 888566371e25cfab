/*
 * Data binding for the settings screen, with no variables. The constructor maps eight slots, hands
 * slots 1 to 7 to SettingsBaseBinding and keeps slot 0 as the CoordinatorLayout root. A dirty flag
 * alone tracks binding state.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.bluebirdcorp.eptt.android.R;
import com.google.android.material.appbar.AppBarLayout;

public class SettingsBinding extends SettingsBaseBinding {
    public static final SparseIntArray viewIdMap;

    static {
        // Ids map to slots 2 to 7; slot 1 is absent, so mapBindings fills it from a tag on the
        // view rather than from an id.
        viewIdMap = new SparseIntArray();
        viewIdMap.put(R.id.configCard, 2);
        viewIdMap.put(R.id.deviceCard, 3);
        viewIdMap.put(R.id.legalCard, 4);
        viewIdMap.put(R.id.appBar, 5);
        viewIdMap.put(R.id.toolbar, 6);
        viewIdMap.put(R.id.sv, 7);
    }

    public long dirtyFlags = -1;
    public final CoordinatorLayout root;

    public SettingsBinding(DataBindingComponent bindingComponent, View view) {
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 8, (ViewDataBinding.IncludedLayouts) null, viewIdMap));
    }
    private SettingsBinding(DataBindingComponent bindingComponent, View view, Object[] object) {
        // Slot 1 becomes contentLayout; the other slots are passed in the base constructor's
        // order, with slot 5 first.
        super(bindingComponent, view, 0, (AppBarLayout) object[5], (View) object[2], (View) object[3], (View) object[4], (LinearLayout) object[1], (ScrollView) object[7], (Toolbar) object[6]
        );
        this.root = (CoordinatorLayout) object[0];
        this.root.setTag(null);
        // Like the root's, the content layout's tag is cleared once the views are mapped.
        this.contentLayout.setTag(null);

        view.setTag(R.id.dataBinding, this);
        // Runs after the fields and tag are set, since it schedules a rebind.
        this.invalidateAll();
    }

    // Clears the dirty flags.
    @Override
    public void executeBindings() {
        synchronized (this) {
                dirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    // Marks everything dirty and requests a rebind.
    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 1;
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

/*
 * Binds the main screen layout. mapBindings fills a nine-slot array: slot 0 is the root
 * DrawerLayout and slots 1 to 8 are the views listed in sViewsWithIds. The private constructor
 * casts the slots into the base class fields. The root view is then tagged with this binding, and
 * invalidateAll requests a rebind. With no variables, executeBindings only resets mDirtyFlags to
 * 0.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.bluebirdcorp.eptt.android.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import androidx.databinding.DataBindingComponent;

public class MainBinding extends MainBaseBinding {
    public static final SparseIntArray sViewsWithIds;
    /**
     * Starts at -1, so hasPendingBindings reports true until the first executeBindings.
     */
    public long mDirtyFlags = -1L;

    public MainBinding(final DataBindingComponent bindingComponent, final View root) {
        // Maps the layout's views once and hands them to the constructor below.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, null, MainBinding.sViewsWithIds));
    }

    private MainBinding(final DataBindingComponent bindingComponent, final View root, final Object[] bindings) {
        // Arguments follow the base constructor order, not slot order: bindings[3] (btn_emergency)
        // comes first, bindings[7] (btn_ptt) second, and bindings[0] becomes drawerLayout.
        super(bindingComponent, root, 0, (Button)bindings[3], (Button)bindings[7], (DrawerLayout)bindings[0], (NavigationView)bindings[8], (LinearLayout)bindings[6], (TabLayout)bindings[2], (Toolbar)bindings[1], (TextView)bindings[5], (ViewPager2)bindings[4]);
        // The root here is the DrawerLayout, so it is the view whose tag is cleared.
        this.drawerLayout.setTag(null);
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
            // The flag is set under the lock, then requestRebind() is called outside it.
            this.mDirtyFlags = 1L;
        }
        this.requestRebind();
    }

    static {
        (sViewsWithIds = new SparseIntArray()).put(R.id.toolbar, 1);
        MainBinding.sViewsWithIds.put(R.id.tabs, 2);
        MainBinding.sViewsWithIds.put(R.id.btn_emergency, 3);
        MainBinding.sViewsWithIds.put(R.id.viewPager2, 4);
        MainBinding.sViewsWithIds.put(R.id.txtConfigureFrags, 5);
        MainBinding.sViewsWithIds.put(R.id.snackbar_anchor, 6);
        MainBinding.sViewsWithIds.put(R.id.btn_ptt, 7);
        MainBinding.sViewsWithIds.put(R.id.nav_view, 8);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variable ids exist for this layout, so each call returns false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}

/*
 * Binds the activation screen layout to its views. A static table gives each view id a slot, and
 * mapBindings fills a 19-slot array from the root. The private constructor casts those slots to
 * widget types and passes them to ContentBindingBase, with null where this layout has no such
 * view. The binding has no variables and watches no observable fields, so its only state is
 * mDirtyFlags. The constructor and invalidateAll() set it, executeBindings() clears it, and
 * hasPendingBindings() reports whether it is nonzero, always under the instance lock.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.bluebirdcorp.eptt.android.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class ActivationBinding extends ContentBindingBase {

    /**
     * Slots 1 to 18 are for views found by id. Slot 0 is left for the root view, which is why
     * mapBindings is given 19 slots. Example: R.id.quit is stored as 5, so the view with that id
     * lands in bindings[5] and is cast to LinearLayout below.
     */
    public static final SparseIntArray viewsWithIds;
    public long mDirtyFlags;

    static {
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.innerConstraintLayout, 1);
        viewsWithIds.put(R.id.appBar, 2);
        viewsWithIds.put(R.id.toolbar, 3);
        viewsWithIds.put(R.id.emailSupportSmallScreen, 4);
        viewsWithIds.put(R.id.quit, 5);
        viewsWithIds.put(R.id.logo, 6);
        viewsWithIds.put(R.id.editTextWrapper, 7);
        viewsWithIds.put(R.id.activationCodeEditText, 8);
        viewsWithIds.put(R.id.provisionButton, 9);
        viewsWithIds.put(R.id.imeiClearButton, 10);
        viewsWithIds.put(R.id.help, 11);
        viewsWithIds.put(R.id.freeTrialText, 12);
        viewsWithIds.put(R.id.fabBtnCoordinatorLayout, 13);
        viewsWithIds.put(R.id.emailfab, 14);
        viewsWithIds.put(R.id.emailText, 15);
        viewsWithIds.put(R.id.footer, 16);
        viewsWithIds.put(R.id.copyright, 17);
        viewsWithIds.put(R.id.version, 18);
    }

    // The views are mapped once and handed to the constructor below.
    public ActivationBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 19, null, viewsWithIds));
    }

    private ActivationBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow ContentBindingBase's parameter list, not slot order. The four null
        // casts fill parameters for views this layout does not contain, so the base receives null
        // for them.
        super(bindingComponent, root, 0,
                (TextInputEditText)bindings[8],

                (AppBarLayout)bindings[2],
                (TextView)bindings[17],
                (TextInputLayout)bindings[7],
                (LinearLayout)bindings[4],
                (ImageView)null,
                (TextView)null,
                (TextView)bindings[15],
                (FloatingActionButton)bindings[14],
                (CoordinatorLayout)bindings[13],
                (ConstraintLayout)bindings[16],
                (TextView)bindings[12],
                (ImageView)bindings[11],
                (TextView)bindings[10],

                (ConstraintLayout)bindings[1],
                (ImageView)bindings[6],
                (Button)bindings[9],


                (LinearLayout)bindings[5],
                (ImageView)null,
                (TextView)null,
                (ScrollView)bindings[0],
                (Toolbar)bindings[3],
                (TextView)bindings[18]);
        // All bits set until invalidateAll() replaces them with 2.
        this.mDirtyFlags = -1L;
        // rootLayout is not declared here, so it comes from ContentBindingBase. Its tag is cleared
        // once the views have been mapped.
        this.rootLayout.setTag(null);
        // Tagging the root with R.id.dataBinding lets DataBindingUtil.getBinding(root) return this
        // object.
        root.setTag(R.id.dataBinding, this);
        this.invalidateAll();
    }

    @Override
    public void executeBindings() {
        // No expressions are bound, so running the bindings only clears the flags.
        // hasPendingBindings() then returns false until the next invalidateAll().
        synchronized(this) {
            this.mDirtyFlags = 0L;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return this.mDirtyFlags != 0L;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            this.mDirtyFlags = 2L;
        }
        this.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The layout declares no variables, so every id is refused with false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so a change notification never marks anything dirty.
        return false;
    }
}

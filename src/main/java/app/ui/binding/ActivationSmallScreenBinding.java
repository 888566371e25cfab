/*
 * Binds the small-screen variant of the activation layout. It works like ActivationBinding, but
 * has more views and therefore more slots. mapBindings fills 22 slots from the root using the
 * static id table. The private constructor casts them and passes them to ContentBindingBase in
 * that base's parameter order, with null only for the one view this layout lacks. mDirtyFlags is
 * the only state: invalidateAll() stores 2 and requests a rebind, and executeBindings() resets it
 * to 0 under the instance lock.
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

public class ActivationSmallScreenBinding extends ContentBindingBase {

    /**
     * Holds the same ids as the larger activation layout, plus separate image and text children
     * for the email-support and quit entries, so the slot numbers shift.
     * R.id.activationCodeEditText is 12 here but 8 in ActivationBinding. Slot 0 is the root,
     * giving 22 slots in all.
     */
    public static final SparseIntArray viewsWithIds;
    public long mDirtyFlags;

    static {
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.innerConstraintLayout, 1);
        viewsWithIds.put(R.id.appBar, 2);
        viewsWithIds.put(R.id.toolbar, 3);
        viewsWithIds.put(R.id.emailSupportSmallScreen, 4);
        viewsWithIds.put(R.id.emailSupportSmallScreen_img, 5);
        viewsWithIds.put(R.id.emailSupportSmallScreen_text, 6);
        viewsWithIds.put(R.id.quit, 7);
        viewsWithIds.put(R.id.quit_text, 8);
        viewsWithIds.put(R.id.quit_img, 9);
        viewsWithIds.put(R.id.logo, 10);
        viewsWithIds.put(R.id.editTextWrapper, 11);
        viewsWithIds.put(R.id.activationCodeEditText, 12);
        viewsWithIds.put(R.id.provisionButton, 13);
        viewsWithIds.put(R.id.imeiClearButton, 14);
        viewsWithIds.put(R.id.help, 15);
        viewsWithIds.put(R.id.freeTrialText, 16);
        viewsWithIds.put(R.id.fabBtnCoordinatorLayout, 17);
        viewsWithIds.put(R.id.emailfab, 18);
        viewsWithIds.put(R.id.footer, 19);
        viewsWithIds.put(R.id.copyright, 20);
        viewsWithIds.put(R.id.version, 21);
    }

    // The views are mapped once and handed to the constructor below.
    public ActivationSmallScreenBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 22, null, viewsWithIds));
    }

    private ActivationSmallScreenBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Only one argument is null here: the TextView that ActivationBinding fills from its slot
        // 15. The image and text children that ActivationBinding passes as null are filled here
        // from slots 5, 6, 9 and 8.
        super(bindingComponent, root, 0,

                (TextInputEditText)bindings[12],
                (AppBarLayout)bindings[2],
                (TextView)bindings[20],
                (TextInputLayout)bindings[11],
                (LinearLayout)bindings[4],
                (ImageView)bindings[5],
                (TextView)bindings[6],
                (TextView)null,

                (FloatingActionButton)bindings[18],
                (CoordinatorLayout)bindings[17],
                (ConstraintLayout)bindings[19],
                (TextView)bindings[16],
                (ImageView)bindings[15],
                (TextView)bindings[14],

                (ConstraintLayout)bindings[1],
                (ImageView)bindings[10],
                (Button)bindings[13],

                (LinearLayout)bindings[7],
                (ImageView)bindings[9],
                (TextView)bindings[8],
                (ScrollView)bindings[0],
                (Toolbar)bindings[3],
                (TextView)bindings[21]);
        // All bits set until invalidateAll() replaces them with 2.
        this.mDirtyFlags = -1L;
        // rootLayout comes from ContentBindingBase; its tag is cleared after mapping.
        this.rootLayout.setTag(null);
        // Storing this binding under R.id.dataBinding lets DataBindingUtil.getBinding(root) find
        // it.
        root.setTag(R.id.dataBinding, this);
        this.invalidateAll();
    }

    @Override
    public void executeBindings() {
        // Nothing is bound, so executing only marks the binding clean.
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
        // The value 2 replaces any earlier flags rather than being OR-ed into them.
        synchronized(this) {
            this.mDirtyFlags = 2L;
        }

        this.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables exist in this layout, so any id returns false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields are observed, so nothing is ever marked dirty from here.
        return false;
    }
}

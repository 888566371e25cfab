/*
 * Binds the sent message row: its own views plus two included layouts. mapBindings fills 16 slots:
 * slot 0 is the root ConstraintLayout, slots 1 and 2 receive the included bindings, and 3 to 15
 * come from the id table. Everything goes to DetailsBindingBase with a local field count of 2, and
 * the included bindings are reached as headerSection and footerSection. The flag methods cover
 * both children: invalidateAll() invalidates them, hasPendingBindings() asks them, and
 * executeBindings() runs them after clearing its own flags.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.bluebirdcorp.eptt.android.R;

public class SentMessageBinding extends DetailsBindingBase {

    /**
     * Tells mapBindings which child layouts the root includes, so it stores a binding object in
     * those slots instead of a plain view.
     */
    public static final ViewDataBinding.IncludedLayouts includedLayouts;
    public static final SparseIntArray viewsWithIds;
    public long mDirtyFlags;
    public final ConstraintLayout rootLayout;

    static {
        // 16 must equal the slot count passed to mapBindings below. Slots 0 to 15 are all used.
        includedLayouts = new ViewDataBinding.IncludedLayouts(16);
        // Layouts included into the root at binding indexes 1 and 2
        includedLayouts.layouts[0] = new String[]{"sent_image_view", "sent_image_text_view"};
        includedLayouts.indexes[0] = new int[]{1, 2};
        includedLayouts.layoutIds[0] = new int[]{R.layout.sent_image_view, R.layout.sent_image_text_view};
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.layoutTime, 3);
        viewsWithIds.put(R.id.txtMessageTimeStamp, 4);
        viewsWithIds.put(R.id.layoutMain, 5);
        viewsWithIds.put(R.id.txtTimeStamp, 6);
        viewsWithIds.put(R.id.txtDeliveredState, 7);
        viewsWithIds.put(R.id.txtRead, 8);
        viewsWithIds.put(R.id.txtMessageContent, 9);
        viewsWithIds.put(R.id.textSentGroup, 10);
        viewsWithIds.put(R.id.imageSentGroup, 11);
        viewsWithIds.put(R.id.fullMessageGroup, 12);
        viewsWithIds.put(R.id.sendNewMessageViewGroup, 13);
        viewsWithIds.put(R.id.oldVsNewMessSent, 14);
        viewsWithIds.put(R.id.txtNewMessCount, 15);
    }

    // The views are mapped once and handed to the constructor below.
    public SentMessageBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 16, includedLayouts, viewsWithIds));
    }

    private SentMessageBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 2,
                (Group)bindings[12],
                (SentImageBaseBinding)bindings[2],
                (Group)bindings[11],
                (ConstraintLayout)bindings[5],
                (LinearLayout)bindings[3],
                (LinearLayout)bindings[14],
                (Group)bindings[13],
                (SentImageTextBaseBinding)bindings[1],
                (Group)bindings[10],
                (TextView)bindings[7],
                (TextView)bindings[9],
                (TextView)bindings[4],
                (TextView)bindings[15],
                (TextView)bindings[8],
                (TextView)bindings[6]);
        // -1 sets every bit, so everything counts as dirty until invalidateAll() below replaces it
        // with 4.
        this.mDirtyFlags = -1L;
        // Both included bindings are null-checked here, but executeBindings(), hasPendingBindings()
        // and invalidateAll() dereference them without a check.
        if (this.headerSection != null) {
            // setContainedBinding records this binding as the child's container, so rebind
            // requests from the child are routed through here.
            setContainedBinding(this.headerSection);
        }
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        if (this.footerSection != null) {
            setContainedBinding(this.footerSection);
        }
        // Tagging the root with R.id.dataBinding lets DataBindingUtil.getBinding(root) return this
        // binding.
        root.setTag(R.id.dataBinding, this);
        this.invalidateAll();
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            this.mDirtyFlags = 0L;
        }

        // This binding's own flags are cleared first. Then each child's pending bindings are
        // executed through the library helper, footer before header.
        executeBindingsOn(this.footerSection);
        executeBindingsOn(this.headerSection);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (this.mDirtyFlags != 0L) {
                return true;
            }
        }
        // The check stops at the first source with work: own flags, then footerSection, then
        // headerSection. Example: flags 0, footer clean and header pending gives true from the
        // last call.
        if (this.footerSection.hasPendingBindings()) {
            return true;
        } else {
            return this.headerSection.hasPendingBindings();
        }
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            this.mDirtyFlags = 4L;
        }

        // Both children are invalidated before this binding requests its rebind. So when the
        // rebind runs, executeBindings() finds work pending in both of them.
        this.footerSection.invalidateAll();
        this.headerSection.invalidateAll();
        this.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The row declares no variables, so every id is refused with false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}

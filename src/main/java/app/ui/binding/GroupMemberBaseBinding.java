/*
 * Abstract data-binding holder for one group member row. It keeps a delete check box, a presence
 * icon and the customer-department and member name texts as public final fields, taken from the
 * subclass constructor. The root layout is not held here; GroupMemberBinding keeps it in a field
 * of its own.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.google.android.material.checkbox.MaterialCheckBox;

public abstract class GroupMemberBaseBinding extends ViewDataBinding {

    public final MaterialCheckBox deleteCheckBox;
    public final ImageView presenceIcon;
    public final TextView customerDepText;
    public final TextView memberNameText;
    public static final int defaultId = 0;

    public GroupMemberBaseBinding(final Object bindingComponent,
                                  final View root, final int localFieldCount, final MaterialCheckBox deleteCheckBox, final ImageView presenceIcon, final TextView customerDepText, final TextView memberNameText, final TextView memberTypeText) {
        super(bindingComponent, root, localFieldCount);
        this.deleteCheckBox = deleteCheckBox;
        this.presenceIcon = presenceIcon;
        this.customerDepText = customerDepText;
        this.memberNameText = memberNameText;
    }
}

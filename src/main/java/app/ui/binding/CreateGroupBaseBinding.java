/*
 * View binding for the create-group screen. The constructor receives the inflated views and keeps
 * seven of them in final fields, and inflate builds the layout through DataBindingUtil. Callers
 * read the fields directly after inflating.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bluebirdcorp.eptt.android.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Base binding for the create-group layout: the toolbar, the group name input, the member/personal
 * radio group and the refreshable list of contacts to add. The body layout and the input's wrapper
 * are accepted but not stored.
 */
public abstract class CreateGroupBaseBinding extends ViewDataBinding {

    /**
     * The fields are final and set once, so they refer to the views of this one inflation.
     */
    public final TextInputEditText createGroupEditText;
    public final SwipeRefreshLayout createGroupRefreshContainer;
    public final RecyclerView createGroupRv;
    public final Toolbar createGroupToolbar;
    public final RadioButton memberRadioButton;
    public final RadioButton personalRadioButton;
    public final RadioGroup radioGroup;

    public CreateGroupBaseBinding(Object bindingComponent, View root, int localFieldCount, ConstraintLayout body, TextInputEditText createGroupEditText, RadioGroup createGroupRadioGroup, SwipeRefreshLayout createGroupRefreshContainer, RecyclerView createGroupRv, Toolbar createGroupToolbar, RadioButton memberRadioButton, RadioButton personalRadioButton, TextInputLayout textInputLayout) {
        // bindingComponent, root and localFieldCount go to ViewDataBinding unchanged.
        super(bindingComponent, root, localFieldCount);
        this.createGroupEditText = createGroupEditText;
        // The radio group parameter is stored under the shorter name radioGroup.
        this.radioGroup = createGroupRadioGroup;
        this.createGroupRefreshContainer = createGroupRefreshContainer;
        this.createGroupRv = createGroupRv;
        this.createGroupToolbar = createGroupToolbar;
        this.memberRadioButton = memberRadioButton;
        this.personalRadioButton = personalRadioButton;
    }

    // Inflates create_group_frag; the mapper hands back a CreateGroupBinding.
    public static CreateGroupBaseBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // root supplies the layout parameters. With attachToRoot true, the inflated view is also
        // added to root; otherwise the caller adds getRoot() itself.
        return DataBindingUtil.inflate(inflater, R.layout.create_group_frag, root, attachToRoot);
    }
}

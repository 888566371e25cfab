/*
 * Holds a details layout's groups, text views and two nested bindings as public final fields, set
 * once from constructor arguments. It keeps 12 of the 15 arguments that follow the count. The
 * three layout arguments are dropped, and detailsGroup and group are stored under the names
 * bodyGroup and extraGroup.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.databinding.ViewDataBinding;

public abstract class DetailsBindingBase extends ViewDataBinding {
    public static final int DEFAULT_VALUE = 0;

    public final Group headerGroup;

    /**
     * A nested binding rather than a view; like footerSection, it is stored as given.
     */
    public final SentImageBaseBinding headerSection;

    public final Group bodyGroup;

    public final Group footerGroup;

    public final SentImageTextBaseBinding footerSection;

    public final Group extraGroup;

    public final TextView titleText;

    public final TextView valueText;

    public final TextView labelText;

    public final TextView captionText;

    public final TextView hintText;

    public final TextView statusText;

    /**
     * Four Group parameters and six TextView parameters share types, so a positional mix-up
     * between two of them would compile and quietly swap fields.
     */
    public DetailsBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
            Group headerGroup, SentImageBaseBinding headerSection, Group detailsGroup,
            ConstraintLayout contentLayout, LinearLayout contentHeaderLayout,
            LinearLayout contentFooterLayout, Group footerGroup, SentImageTextBaseBinding footerSection,
            Group group, TextView titleText, TextView valueText, TextView labelText,
            TextView captionText, TextView hintText, TextView statusText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.headerGroup = headerGroup;
        this.headerSection = headerSection;
        this.bodyGroup = detailsGroup;
        this.footerGroup = footerGroup;
        this.footerSection = footerSection;
        this.extraGroup = group;
        this.titleText = titleText;
        this.valueText = valueText;
        this.labelText = labelText;
        this.captionText = captionText;
        this.hintText = hintText;
        this.statusText = statusText;
    }
}

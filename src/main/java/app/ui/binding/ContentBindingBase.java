/*
 * Holds a screen's widgets as public final fields for a subclass that looks them up and passes
 * them in by position. The constructor keeps 17 of its 23 view arguments. It stores the
 * contentInput layout under the name highlightView, so callers that want that TextInputLayout must
 * use highlightView.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public abstract class ContentBindingBase extends ViewDataBinding {
    public static final int DEFAULT_VALUE = 0;

    public final TextInputEditText activationCodeEditText;

    public final TextView contentAppBarText;

    public final ImageView contentSubHeaderImage;

    public final TextView contentSubHeaderText;

    public final FloatingActionButton fab;

    /**
     * This is passed in like any other view rather than taken from the root argument, so it holds
     * whatever the subclass supplies.
     */
    public final CoordinatorLayout rootLayout;

    public final TextView headerTitleText;

    public final ImageView activationInfoImage;

    public final TextView footerText;

    public final ConstraintLayout layout2;

    public final Button list2ButtonOne;

    public final LinearLayout list2Layout;

    public final ImageView list3Logo;

    public final TextView list3Message;

    public final ScrollView scrollView;

    /** The code field's wrapper, shaded while the field has focus and showing its errors. */
    public final TextInputLayout highlightView;

    public final TextView separatorLabelText;

    /**
     * contentAppBar, contentLayout, contentSubHeaderTitleText, headerLayout,
     * list2Logo and toolbar are taken but not stored.
     */
    public ContentBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
            TextInputEditText activationCodeEditText, AppBarLayout contentAppBar,
            TextView contentAppBarText, TextInputLayout contentInput, LinearLayout contentLayout,
            ImageView contentSubHeaderImage, TextView contentSubHeaderText,
            TextView contentSubHeaderTitleText, FloatingActionButton fab, CoordinatorLayout rootLayout,
            ConstraintLayout headerLayout, TextView headerTitleText, ImageView activationInfoImage,
            TextView footerText, ConstraintLayout layout2, ImageView list2Logo,
            Button list2ButtonOne, LinearLayout list2Layout, ImageView list3Logo,
            TextView list3Message, ScrollView scrollView, Toolbar toolbar, TextView separatorLabelText) {
        // The super call takes only the component, the root and the local field count. Every view
        // argument is handled in the assignments that follow.
        super(_bindingComponent, _root, _localFieldCount);
        this.activationCodeEditText = activationCodeEditText;
        this.contentAppBarText = contentAppBarText;
        this.contentSubHeaderImage = contentSubHeaderImage;
        this.contentSubHeaderText = contentSubHeaderText;
        this.fab = fab;
        // Stored exactly as given; nothing here checks that it is the same view as the root
        // argument.
        this.rootLayout = rootLayout;
        this.headerTitleText = headerTitleText;
        this.activationInfoImage = activationInfoImage;
        this.footerText = footerText;
        this.layout2 = layout2;
        this.list2ButtonOne = list2ButtonOne;
        this.list2Layout = list2Layout;
        this.list3Logo = list3Logo;
        this.list3Message = list3Message;
        this.scrollView = scrollView;
        // The parameter and field names differ here. Callers passing arguments by position must
        // put this TextInputLayout fourth among the view arguments, after activationCodeEditText,
        // contentAppBar and contentAppBarText.
        this.highlightView = contentInput;
        this.separatorLabelText = separatorLabelText;
    }
}

/*
 * Abstract binding base for a form layout, holding three text inputs, an image view and a toolbar.
 * The constructor also receives an app bar and three TextInputLayouts but keeps none of them, so
 * those layouts are not reachable through this class.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public abstract class FormBaseBinding extends ViewDataBinding {
    public static final int NONE = 0;

    public final TextInputEditText inputOne;

    public final TextInputEditText inputTwo;

    public final TextInputEditText inputThree;

    public final ImageView imageView;

    public final Toolbar toolbar;

    public FormBaseBinding(Object bindingComponent, View view, int localFieldCount, AppBarLayout appBar, TextInputLayout inputOneLayout, TextInputEditText inputOne, TextInputEditText inputTwo, TextInputEditText inputThree, TextInputLayout inputTwoLayout, ImageView imageView, TextInputLayout inputThreeLayout, Toolbar toolbar) {
        super(bindingComponent, view, localFieldCount);

        this.inputOne = inputOne;
        this.inputTwo = inputTwo;
        this.inputThree = inputThree;
        this.imageView = imageView;
        this.toolbar = toolbar;
    }
}

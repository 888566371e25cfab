/*
 * Abstract binding base that keeps the root ConstraintLayout and three image buttons of a
 * button-bar layout for subclasses and callers. The centre guideline is accepted by the
 * constructor but not stored, and nothing beyond the ViewDataBinding base state is set.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.ViewDataBinding;

public abstract class ButtonBarBaseBinding extends ViewDataBinding {
    public static final int NONE = 0;

    public final ConstraintLayout rootLayout;

    public final ImageButton firstButton;

    public final ImageButton secondButton;

    public final ImageButton thirdButton;

    public ButtonBarBaseBinding(Object bindingComponent, View view, int localFieldCount, ConstraintLayout rootLayout, ImageButton firstButton, Guideline centerVline, ImageButton secondButton, ImageButton thirdButton) {
        super(bindingComponent, view, localFieldCount);

        this.rootLayout = rootLayout;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
    }
}

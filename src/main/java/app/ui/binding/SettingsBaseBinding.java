/*
 * Abstract binding base for a settings screen, keeping the three card views, the content
 * LinearLayout and the toolbar. The cards are held as plain Views. The app bar and scroll view
 * passed to the constructor are not stored.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;

public abstract class SettingsBaseBinding extends ViewDataBinding {
    public static final int NONE = 0;

    public final View configCard;

    public final View deviceCard;

    public final View legalCard;

    public final LinearLayout contentLayout;

    public final Toolbar toolbar;

    public SettingsBaseBinding(Object bindingComponent, View view, int localFieldCount, AppBarLayout appBar, View configCard, View deviceCard, View legalCard, LinearLayout contentLayout, ScrollView sv, Toolbar toolbar) {
        super(bindingComponent, view, localFieldCount);

        this.configCard = configCard;
        this.deviceCard = deviceCard;
        this.legalCard = legalCard;
        this.contentLayout = contentLayout;
        this.toolbar = toolbar;
    }
}

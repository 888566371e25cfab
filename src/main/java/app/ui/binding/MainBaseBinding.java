/*
 * Abstract data-binding holder for the main screen. It keeps the drawer layout and its navigation
 * view, the toolbar, the tab layout and the ViewPager2, the emergency and ptt buttons, the
 * LinearLayout held as snackbarAnchor and the txtConfigureFrags text. The constructor hands the
 * binding component, root and observed-field count to ViewDataBinding, then stores each view as a
 * public final field, so callers reach the views without looking them up.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

public abstract class MainBaseBinding extends ViewDataBinding {

    /**
     * Every field is final and assigned once in the constructor, so a binding keeps pointing at
     * the views of the layout it was made from.
     */
    public final Button emergencyButton;
    public final Button pttButton;
    public final DrawerLayout drawerLayout;
    public final NavigationView navigationView;
    public final LinearLayout snackbarAnchor;
    public final TabLayout tabLayout;
    public final Toolbar toolbar;
    public final TextView txtConfigureFrags;
    public final ViewPager2 viewPager;
    public static final int defaultId = 0;

    public MainBaseBinding(final Object bindingComponent,
                           final View root, final int localFieldCount, final Button emergencyButton, final Button pttButton, final DrawerLayout drawerLayout, final NavigationView navigationView, final LinearLayout snackbarAnchor, final TabLayout tabLayout, final Toolbar toolbar, final TextView txtConfigureFrags, final ViewPager2 viewPager) {
        super(bindingComponent, root, localFieldCount);
        this.emergencyButton = emergencyButton;
        this.pttButton = pttButton;
        this.drawerLayout = drawerLayout;
        this.navigationView = navigationView;
        this.snackbarAnchor = snackbarAnchor;
        this.tabLayout = tabLayout;
        this.toolbar = toolbar;
        this.txtConfigureFrags = txtConfigureFrags;
        this.viewPager = viewPager;
    }
}

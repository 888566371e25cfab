/*
 * Base for the map screen. It forwards the component, root and field count to ViewDataBinding. It
 * keeps the map border, the buttons fragment container and the menu anchor layout as public final
 * fields. MapBinding2 supplies all constructor arguments from its mapped slots.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

public abstract class MapBaseBinding extends ViewDataBinding {

    public MapBaseBinding(Object bindingComponent, View root, int localFieldCount, RelativeLayout mapBorder, FragmentContainerView mapButtonsFrag, FragmentContainerView mapConfigurationFrag, LinearLayout mapConfigurationFragLayout, FragmentContainerView mapContainer, FragmentContainerView mapContextsFrag, LinearLayout mapContextsFragLayout, LinearLayout menuAnchor) {
        super(bindingComponent, root, localFieldCount);

        this.mapBorder = mapBorder;
        this.buttonsFragment = mapButtonsFrag;
        this.menuAnchorLayout = menuAnchor;
    }

    public final RelativeLayout mapBorder;
    public final FragmentContainerView buttonsFragment;
    public final LinearLayout menuAnchorLayout;

    public static final int defaultTag = 0;
}

/*
 * Base for the map contexts panel. The constructor passes the component, root and field count to
 * ViewDataBinding. It exposes the close and configure image views, the four context menu buttons
 * and the NestedScrollView as public final fields under shorter names; for example,
 * mapsContextBtnMenuInCall becomes inCallButton.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.ViewDataBinding;

public abstract class MapContextsBaseBinding extends ViewDataBinding {

    public MapContextsBaseBinding(Object bindingComponent, View root, int localFieldCount, ImageView close, ImageView configureButton, ConstraintLayout mapActions, Guideline guidelineEnd, Guideline guidelineStart, Button mapsContextBtnMenuAllContacts, Button mapsContextBtnMenuAllSelectedContacts, Button mapsContextBtnMenuInCall, Button mapsContextBtnMenuSelectedGroup, TextView presets, NestedScrollView scrollView) {
        super(bindingComponent, root, localFieldCount);

        this.closeButton = close;
        this.configureButton = configureButton;
        this.allContactsButton = mapsContextBtnMenuAllContacts;
        this.allSelectedContactsButton = mapsContextBtnMenuAllSelectedContacts;
        this.inCallButton = mapsContextBtnMenuInCall;
        this.selectedGroupButton = mapsContextBtnMenuSelectedGroup;
        this.scrollView = scrollView;
    }

    public final ImageView closeButton;
    public final ImageView configureButton;
    public final Button allContactsButton;
    public final Button allSelectedContactsButton;
    public final Button inCallButton;
    public final Button selectedGroupButton;
    /**
     * In MapContextsBinding this is the panel's root view, so code holding the base type reaches
     * the root through it.
     */
    public final NestedScrollView scrollView;

    public static final int defaultTag = 0;
}

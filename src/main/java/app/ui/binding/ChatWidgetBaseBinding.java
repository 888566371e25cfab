/*
 * Holds typed references to the views of a chat widget layout: the widget view, a fragment
 * container, header and content layouts, a minimize overlay and icon, a surveillance overlay and
 * two texts. A subclass resolves the views and passes them to the constructor. The constructor
 * stores them in final public fields after ViewDataBinding has set up the root.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import com.milalia.eptt.android.eschatwidget.ESChatWidget;

public abstract class ChatWidgetBaseBinding extends ViewDataBinding  {

    public final ESChatWidget chatWidget;
    public final FragmentContainerView fragmentContainer;
    public final ConstraintLayout headerLayout;
    public final FrameLayout minimizeOverlay;
    public final ConstraintLayout contentLayout;
    public final FrameLayout surveillanceOverlay;
    public final TextView titleText;
    public final TextView subtitleText;
    public final ImageView minimizeIcon;

    /**
     * subtitleText comes before titleText in the argument list, the reverse of the field order, so
     * a caller that swaps them puts each view in the wrong field.
     */
    public ChatWidgetBaseBinding(Object bindingComponent, View root, int localFieldCount
        , ESChatWidget chatWidget
        , FragmentContainerView fragmentContainer
        , ConstraintLayout headerLayout
        , FragmentContainerView fragmentContainer2
        , FrameLayout minimizeOverlay
        , ConstraintLayout contentLayout
        , FrameLayout pttPlaceholder
        , LinearLayout snackbarAnchor
        , FrameLayout surveillanceOverlay
        , TextView subtitleText
        , TextView titleText
        , ImageView minimizeIcon
        ) {
        super(bindingComponent, root, localFieldCount);
        this.chatWidget = chatWidget;
        this.fragmentContainer = fragmentContainer;
        this.headerLayout = headerLayout;
        this.minimizeOverlay = minimizeOverlay;
        this.contentLayout = contentLayout;
        this.surveillanceOverlay = surveillanceOverlay;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.minimizeIcon = minimizeIcon;
    }

}

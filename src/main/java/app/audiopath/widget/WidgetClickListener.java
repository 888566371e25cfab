/*
 * Click handler for the chat widget that reports the tap, sets the minimized state from the view
 * model, then redraws the widget.
 */
package app.audiopath.widget;

import android.view.View;

import com.milalia.eptt.android.eschatwidget.ESChatWidget;
import com.milalia.eptt.android.viewState.ViewState;

import kotlin.jvm.internal.Intrinsics;

public final class WidgetClickListener implements View.OnClickListener {
    public final ESChatWidget widget;

    public WidgetClickListener(ESChatWidget widget) {
        this.widget = widget;
    }

    @Override
    public final void onClick(View view) {
        ESChatWidget.onTapped(this.widget);
        // Minimized is true only when the audio path is expanded and the current view state is not
        // the call detail one; e.g. expanded on another view gives true, and collapsed gives false
        // whatever the view.
        ESChatWidget chatWidget = this.widget;
        // The first argument is false while the call detail view state is shown
        chatWidget.setMinimized(ESChatWidget.getViewModel(chatWidget).getAudioPathState().isExpanded() && !Intrinsics.areEqual(
                ESChatWidget.getViewModel(this.widget).getNavigationState().viewState.getValue(),
                ViewState.CallDetailViewState.INSTANCE), false);
        // Refresh runs last so the redraw sees the minimized state just set.
        this.widget.refresh();
    }
}

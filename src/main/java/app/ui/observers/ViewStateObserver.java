/*
 * Records each view state as a numeric code, logs it, and decides whether the chat widget is
 * shown. The widget is hidden when the state equals the mode's hide state, or outside duty mode
 * when showOnActiveCalls is false. It is shown in duty mode when showOnActiveCalls is true.
 * Otherwise it is left as it is. Its expanded flag is passed back unchanged either way.
 */
package app.ui.observers;

import androidx.lifecycle.Observer;

import app.ptt.util.LogUtil;
import app.view.state.ViewStateMaps;

import com.milalia.eptt.android.PttActivity;
import com.milalia.eptt.android.eschatwidget.ESChatWidget;
import com.milalia.eptt.android.viewState.ViewState;

import kotlin.jvm.internal.Intrinsics;

public final class ViewStateObserver<T> implements Observer {
    public final PttActivity activity;

    public ViewStateObserver(PttActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        ViewState it = (ViewState) o;
        PttActivity target = this.activity;
        // A view state missing from pttStateCodes is stored as 0.
        Integer code = (Integer) ViewStateMaps.pttStateCodes.get(it);
        target.setLastViewState(code != null ? code.intValue() : 0);
        LogUtil.logWithValue(new StringBuilder().append("trackCurrentViewState : the current view for the user is "), this.activity.getLastViewState(), "PTT");
        // showOnActiveCalls is compared with Boolean objects, so a null value matches neither
        // branch and the widget is left as it is.
        if (Intrinsics.areEqual(this.activity.getBinding().chatWidget.getMode().getHideInViewState(), it) || (!this.activity.commonUseCase.isDutyMode() && Intrinsics.areEqual(this.activity.getBinding().chatWidget.getMode().getShowOnActiveCalls(), (Object) false))) {
            ESChatWidget widget = this.activity.getBinding().chatWidget;
            widget.showWidget(false, widget.isExpanded());
        } else if (this.activity.commonUseCase.isDutyMode() && Intrinsics.areEqual(this.activity.getBinding().chatWidget.getMode().getShowOnActiveCalls(), (Object) true)) {
            ESChatWidget widget = this.activity.getBinding().chatWidget;
            widget.showWidget(true, widget.isExpanded());
        }
    }
}

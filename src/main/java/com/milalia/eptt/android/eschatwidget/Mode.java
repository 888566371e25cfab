/*
 * Fixes, per widget mode, how the widget looks and behaves: title, subtitle and title colour, a
 * default title resource, whether it can be minimized, expanded or expanded by a click, a view
 * state to hide in, whether it shows on active calls, the content fragment and whether a minimize
 * icon shows. Each constant uses the masked constructor, whose bitmask swaps chosen arguments for
 * defaults before it calls the plain constructor. Title, subtitle and title colour have setters,
 * and an enum constant is a single shared instance, so a change made through a setter is seen by
 * every user of that mode.
 */
package com.milalia.eptt.android.eschatwidget;

import androidx.annotation.Keep;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.di.base.BaseFragment;
import com.milalia.eptt.android.viewState.ViewState;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * The widget can be in different modes.
 *
 * Each section in the next enum represent one mode.
 */
@Keep
public enum Mode {

    /**
     * Mask 1999 sets bits 1, 2, 4, 8, 0x40, 0x80, 0x100, 0x200 and 0x400, so title and subtitle
     * become "", titleColor becomes R.color.green, defaultTitle becomes -1, and the remaining
     * masked fields become false or null.
     */
    None(null, null, 0, 0, false, false, false, null, null, null, false, 1999, null),

    /**
     * Mask 1479 leaves bits 8 and 0x200 clear, so the audio_path_title resource and the fragment
     * are kept, while title and subtitle become "" and titleColor becomes green.
     */
    AudioPath(null, null, 0, R.string.audio_path_title, false, true, false, null, null,
            new AudioPathWidgetFragment(), false, 1479, null),
    /**
     * Mask 11 sets bits 1, 2 and 8, so only title, subtitle and defaultTitle are replaced
     * (defaultTitle becomes -1); every other argument is used as passed.
     */
    MultiCalls(null, null, R.color.green, 0, true, true, true, ViewState.CallDetailViewState.INSTANCE,
            Boolean.TRUE, new CallWidgetFragment(), true, 11, null),
    /**
     * Mask 1611 replaces title, subtitle, defaultTitle, clickableToExpand, fragment and
     * showMinIcon, so this mode has no fragment and defaultTitle is -1.
     */
    SingleCall(null, null, R.color.green, 0, true, false, false, ViewState.CallDetailViewState.INSTANCE,
            Boolean.TRUE, null, false, 1611, null)
    ;

    private String title;
    private String subtitle;
    private int titleColor;
    /**
     * -1 whenever mask bit 8 is set, so constants that supply no resource end up with -1 here, not
     * 0.
     */
    private final int defaultTitle;

    private final boolean minimizable;

    private final boolean expandable;

    private final boolean clickableToExpand;

    private final ViewState hideInViewState;

    private final Boolean showOnActiveCalls;

    private final boolean showMinIcon;

    /**
     * Each constant creates its fragment once, when the enum is initialized, and that same
     * instance is returned every time.
     */
    private final BaseFragment fragment;

    Mode(String title, String subtitle, int titleColor, int defaultTitle, boolean minimizable, boolean expandable,
            boolean clickableToExpand, ViewState hideInViewState, Boolean showOnActiveCalls, BaseFragment fragment,
            boolean showMinIcon) {
        this.title = title;
        this.subtitle = subtitle;
        this.titleColor = titleColor;
        this.defaultTitle = defaultTitle;
        this.minimizable = minimizable;
        this.expandable = expandable;
        this.clickableToExpand = clickableToExpand;
        this.hideInViewState = hideInViewState;
        this.showOnActiveCalls = showOnActiveCalls;
        this.fragment = fragment;
        this.showMinIcon = showMinIcon;
    }

    // Each set bit in the mask replaces the matching argument with its default value
    Mode(String title, String subtitle, int titleColor, int defaultTitle, boolean minimizable, boolean expandable,
            boolean clickableToExpand, ViewState hideInViewState, Boolean showOnActiveCalls, BaseFragment fragment,
            boolean showMinIcon, int mask, DefaultConstructorMarker marker) {
        // Bits 0x10 and 0x20 are not checked, so minimizable and expandable are always taken as
        // passed; the marker argument is never read.
        this((mask & 1) != 0 ? "" : title, (mask & 2) != 0 ? "" : subtitle,
                (mask & 4) != 0 ? R.color.green : titleColor, (mask & 8) != 0 ? -1 : defaultTitle, minimizable,
                expandable, (mask & 0x40) != 0 ? false : clickableToExpand,
                (mask & 0x80) != 0 ? null : hideInViewState, (mask & 0x100) != 0 ? null : showOnActiveCalls,
                (mask & 0x200) != 0 ? null : fragment, (mask & 0x400) != 0 ? false : showMinIcon);
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public final int getDefaultTitle() {
        return defaultTitle;
    }

    public final BaseFragment getFragment() {
        return fragment;
    }

    public final int getTitleColor() {
        return titleColor;
    }

    public final void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public final boolean getShowMinIcon() {
        return showMinIcon;
    }

    public final Boolean getShowOnActiveCalls() {
        return showOnActiveCalls;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final boolean getMinimizable() {
        return minimizable;
    }

    public final boolean getExpandable() {
        return expandable;
    }

    public final boolean getClickableToExpand() {
        return clickableToExpand;
    }

    public final ViewState getHideInViewState() {
        return hideInViewState;
    }
}

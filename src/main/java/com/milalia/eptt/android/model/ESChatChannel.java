/*
 * Holds one channel's state: a GroupList.Entry plus a mutable call, receive and transmit states, a
 * dwell timer and display flags, from which drawable resource ids are derived. The constructor
 * takes a defaults mask whose bits reset chosen arguments before they are stored. isSelectable
 * reads the static ESChatServiceConnection to ask the headset monitor about receivers, combines
 * that with the entry's flags and logs each decision. The drawable getters test conditions in a
 * fixed priority, so an earlier match hides every later one. equals and hashCode cover every field
 * except valueSet and storing.
 */
package com.milalia.eptt.android.model;

import androidx.annotation.Keep;

import app.audio.routing.CallItem;
import app.tunables.TunableConfig;
import app.ptt.util.LogUtil;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.android.common.tunable.platforms.TeloM5;
import com.milalia.eptt.core.common.GroupList;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;

public final class ESChatChannel {

    @Keep
    public enum TxState {
        SELECTED,
        DWELL_TIMER_ACTIVE,
        NOT_SELECTED,
        MONITOR_ONLY
    }

    @Keep
    public enum RxState {
        ENABLED,
        DISABLED,
        INITIATE_ONLY
    }

    /**
     * Never reassigned; most accessors dereference it without a null check, so a null entry fails
     * on first use even though hashCode tolerates it.
     */
    public final GroupList.Entry entry;
    public CallItem call;
    public RxState rxState;
    public TxState txState;
    public DwellTimer timer;
    /**
     * Each flag can be forced to false by its constructor mask bit; disabled also makes
     * isSelectable false and overrides the tx icon.
     */
    public boolean pinned, highlighted, disabled, hidden, active;
    public final TunableConfig uiTunables;
    /**
     * Always starts as {0, 3} and takes no part in equals or hashCode.
     */
    public final HashSet<Integer> valueSet;
    /** A received call on this channel is being stored rather than played. */
    public boolean storing;

    // Bits of defaultsMask replace the matching parameters with their default values
    public ESChatChannel(GroupList.Entry entry,
                         CallItem call,
                         RxState rx,
                         TxState tx,
                         final DwellTimer timer,
                         boolean isPinned,
                         boolean isHighlighted,
                         boolean disabled,
                         boolean hidden,
                         boolean active,
                         TunableConfig uiTunables,
                         int defaultsMask) {
        // Bit 1 is never tested, so entry is always stored as given; for example mask 0x26
        // (2|4|0x20) stores a null call, rx DISABLED and pinned false while the other arguments
        // pass through.
        if ((defaultsMask & 2) != 0) {
            call = null;
        }
        if ((defaultsMask & 4) != 0) {
            rx = RxState.DISABLED;
        }
        if ((defaultsMask & 8) != 0) {
            tx = TxState.NOT_SELECTED;
        }
        this.entry = entry;
        this.call = call;
        this.rxState = rx;
        this.txState = tx;
        // Bit 0x10 clears the dwell timer; otherwise the supplied timer is kept.
        this.timer = (defaultsMask & 0x10) == 0 ? timer : null;
        // A flag stays true only when its bit is clear and the argument is true; mask 0x40 with
        // isHighlighted true stores highlighted as false.
        this.pinned = (defaultsMask & 0x20) == 0 && isPinned;
        this.highlighted = (defaultsMask & 0x40) == 0 && isHighlighted;
        this.disabled = (defaultsMask & 0x80) == 0 && disabled;
        this.hidden = (defaultsMask & 0x100) == 0 && hidden;
        this.active = (defaultsMask & 0x200) == 0 && active;
        this.uiTunables = uiTunables;
        this.valueSet = new HashSet<>(Arrays.asList(3, 0));
    }

    public final String getName() {
        // A null name becomes an empty string so callers can display or append it without a check.
        return entry.name != null ? entry.name : "";
    }

    public final boolean hasCall() {
        return (call != null);
    }

    public final boolean isAdhoc() {
        // An id of -3 is the adhoc case; together with -2 it is what isKnown excludes.
        return entry.id == -3;
    }

    public final boolean isCallActive() {
        // True only when a call exists and reports emergency active; an ordinary ongoing call
        // gives false.
        return ((call != null) && call.isEmergencyActive());
    }

    public final boolean isSpecialGroup() {
        // groupType 3 makes getRxIconId pick the grey rx icon while a call is present.
        return entry.groupType == 3;
    }

    public final boolean isKnown() {
        return !(isAdhoc() || entry.id == -2);
    }

    public final void setTxState(TxState txState) {
        this.txState = txState;
    }

    public final boolean isSelectable() {
        // Each probe is true only when the connection is bound, service and core are non-null and
        // the headset monitor answers true; otherwise the ternary yields null, which
        // Boolean.TRUE.equals turns into false.
        final boolean isSelectorAvailable = Boolean.TRUE.equals(
                ESChatServiceConnection.bound && ESChatServiceConnection.service != null
                        && ESChatServiceConnection.service.service.core != null
                        ? ESChatServiceConnection.service.service.core.headsetMonitor.hasAvailableReceiver()
                        : null);
        final boolean isSelectorReady = Boolean.TRUE.equals(
                ESChatServiceConnection.bound && ESChatServiceConnection.service != null
                        && ESChatServiceConnection.service.service.core != null
                        ? ESChatServiceConnection.service.service.core.headsetMonitor.hasOnlyInfiniteReceivers()
                        : null);
        // Selectable when generic criteria is met
        final boolean canInitiate = entry.canInitiate;
        // Result is !disabled && (A || B), where A is selector available on an adhoc or -2 entry
        // and B needs the selector not stuck (available, not ready, non-TeloM5) plus a call,
        // canInitiate or listenOnly; a known canInitiate entry with the selector available but not
        // ready on a non-TeloM5 platform gives false, while the same entry with no selector
        // available gives true.
        final boolean selectable =
            (
                !disabled &&
                     (
                          (isSelectorAvailable && !isKnown())
                          // Not "selectable" unless selector available and is in correct state
                          || (!(isSelectorAvailable && !isSelectorReady && !(uiTunables.tunables instanceof TeloM5))
                                && (hasCall() || canInitiate || entry.listenOnly))
                     )
            );
        // Runs on every evaluation, so each isSelectable call builds a log line; the builder ends
        // at the isSelected= label, with the selected flag and the CHL string passed as further
        // arguments.
        LogUtil.appendAndLog(new StringBuilder()
                .append("isSelectable ").append(selectable).append(' ')
                .append("canInitiate=").append(canInitiate).append(',')
                .append("adhoc=").append(isAdhoc()).append(',')
                .append("unknown=").append(entry.id == -2).append(',')
                .append("selectorAvailable=").append(isSelectorAvailable).append(',')
                .append("isSelected="),
                txState == TxState.SELECTED,
                "CHL");
        return selectable;
    }

    public final int getIndicatorDrawable() {
        // With a call the indicator is solid (red for emergency, yellow for listen-only, else
        // green); without one it is empty (grey if blocked, yellow if listen-only, else green), so
        // solid versus empty shows call presence.
        return hasCall() ?
                (((call != null) && call.isEmergencyActive()) ? R.drawable.shape_indicator_red_solid :
                        entry.listenOnly ? R.drawable.shape_indicator_yellow_solid : R.drawable.shape_indicator_green_solid) :
                        entry.blocked ? R.drawable.shape_indicator_grey_empty :
                                entry.listenOnly ? R.drawable.shape_indicator_yellow_empty :
                                        R.drawable.shape_indicator_green_empty;
    }

    public final int getRxIconId() {
        // Priority runs highlighted, then call state (emergency alert, special group grey, else
        // green), then rxState; a highlighted channel with an emergency call still shows
        // green_outline, and INITIATE_ONLY or a null rxState falls to the grey icon.
        return highlighted ? R.drawable.green_outline :
                hasCall() ?
                        (isCallActive() ? R.drawable.alert :
                                isSpecialGroup() ? //group type special
                                        R.drawable.rx_grey_text_grey_border :
                                        R.drawable.ll_rx_green_solid) :
                (rxState == RxState.ENABLED) ?
                        (((call != null) && call.isEmergencyActive()) ? R.drawable.alert : R.drawable.ll_rx_green_solid) :
                (rxState == RxState.DISABLED) ? R.drawable.rx_white_text_green_border :
                        R.drawable.rx_grey_text_grey_border;
    }

    public final int getTxIconId() {
        // disabled wins; otherwise a channel with a call, canInitiate or listenOnly is drawn by
        // txState, with NOT_SELECTED or null giving the empty green icon, and any other channel
        // gets tx_disabled_grey.
        return disabled ? R.drawable.green_outline :
                (hasCall() || entry.canInitiate || entry.listenOnly) ?
                        (txState == TxState.SELECTED) ? R.drawable.ll_tx_green_solid :
                        (txState == TxState.DWELL_TIMER_ACTIVE) ? R.drawable.dwell_full_opacity : //Dwell timer
                        (txState == TxState.MONITOR_ONLY) ? R.drawable.rx_only : //RXOnly
                            R.drawable.ll_tx_green_empty :
                        R.drawable.tx_disabled_grey;
    }

    public final int getNetworkIcon() {
        // A non-zero networkType selects the radio on/off pair, zero selects the group pair, and
        // in both presence 2 picks the first icon of the pair.
        return (entry.networkType != 0) ?
                ((entry.presence == 2) ? R.drawable.ic_groupitem_icon_radioon :
                        R.drawable.ic_groupitem_icon_radiooff) :
                        (entry.presence == 2) ? R.drawable.groups_available : R.drawable.group_tab_icon;
    }

    @Override
    public String toString() {
        // Prints only the entry id rather than the whole entry and omits the display flags.
        return "{"
                + "entry=" + entry.id + ','
                + "call=" + call + ','
                + "rx=" + rxState + ','
                + "tx=" + txState + ','
                + "timer=" + this.timer + "}";
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof ESChatChannel) {
                ESChatChannel that = (ESChatChannel) other;
                return Objects.equals(this.entry, that.entry)
                        && Objects.equals(this.call, that.call)
                        && Objects.equals(this.rxState, that.rxState)
                        && Objects.equals(this.txState, that.txState)
                        && Objects.equals(this.timer, that.timer)
                        && this.pinned == that.pinned
                        && this.highlighted == that.highlighted
                        && this.disabled == that.disabled
                        && this.hidden == that.hidden
                        && this.active == that.active
                        && Objects.equals(this.uiTunables, that.uiTunables);
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Folds the same eleven fields that equals compares, multiplying by 31 at each step, with
        // booleans as 1 or 0 and nulls as 0, so equal channels always hash alike.
        return (((((((((
                (entry != null ? entry.hashCode() : 0) * 31
                + (call != null ? call.hashCode() : 0)) * 31
                + (rxState != null ? rxState.hashCode() : 0)) * 31
                + (txState != null ? txState.hashCode() : 0)) * 31
                + (timer != null ? timer.hashCode() : 0)) * 31
                + (pinned ? 1 : 0)) * 31
                + (highlighted ? 1 : 0)) * 31
                + (disabled ? 1 : 0)) * 31
                + (hidden ? 1 : 0)) * 31
                + (active ? 1 : 0)) * 31
                + (uiTunables != null ? uiTunables.hashCode() : 0);
    }
}

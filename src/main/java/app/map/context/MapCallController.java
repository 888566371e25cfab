/*
 * Bridges call, channel and configuration events to a single map listener. The constructor stores
 * itself as the static owner of three nested singleton listeners, so events arriving on
 * ChannelListListener, CallStateListener or ParticipantListener go to whichever controller was
 * built last, and are dropped when that controller has no listener. The static
 * ParticipantListener.currentCall holds the call whose participant events are followed; it is
 * swapped when the transmit channel changes or a call is auto-selected. A configuration flag
 * decides whether only the transmit channel's call is followed or a call on any channel.
 */
package app.map.context;

import app.audio.routing.CallEventListener;
import app.audio.routing.CallItem;
import app.audio.routing.CallListener;
import app.audio.routing.ServiceListener;
import app.notify.NotifyUtils;
import app.call.ConnectionFacade;
import app.config.ConfigurationManager;

import com.milalia.eptt.android.domain.channels.ChannelListUseCase;
import com.milalia.eptt.android.model.ESChatChannel;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;

public final class MapCallController implements ChannelListUseCase.TxChangeListener, ConfigurationManager.ConfigListener {
    /**
     * Transmit channel being followed; seeded from the channel list while the feature is on and
     * set to null when it is turned off.
     */
    public ESChatChannel currentChannel;
    public final ChannelListUseCase channelListUseCase;
    public final ConnectionFacade commonUseCase;
    /**
     * Local user id, read once at construction; updateParticipants leaves participants with this
     * id out of the list it reports.
     */
    public int ownUserId;
    /**
     * When false, isCurrentChannel accepts every channel, so a call on any channel counts as the
     * followed one.
     */
    public boolean featureEnabled;
    /**
     * Receiver of every forwarded event; while it is null, each nested listener drops its event
     * without reporting anything.
     */
    public MapCallListener listener;

    /**
     * Returns true for any channel, null included, while the feature is off; otherwise both
     * channels must be non-null with equal entry ids, so a null argument or no current channel
     * gives false.
     */
    public final boolean isCurrentChannel(ESChatChannel channel) {
        return !featureEnabled || (currentChannel != null && channel != null && channel.entry.id == currentChannel.entry.id);
    }

    /**
     * Turning on seeds currentChannel from the present transmit channel before subscribing, so the
     * controller is in step before the first change event; turning off clears it and unsubscribes.
     */
    public final void setListening(boolean alternateFeatureEnabled) {
        if (alternateFeatureEnabled) {
            currentChannel = channelListUseCase.getTxChannel();
            channelListUseCase.txChangeListeners.add(this);
        } else {
            currentChannel = null;
            channelListUseCase.txChangeListeners.remove(this);
        }
    }

    /**
     * Moves the participant listener to the new transmit channel: it leaves the followed call only
     * if the new channel differs from the old one, then attaches to the new channel's call when
     * that channel has one.
     */
    @Override
    public void onTxChannelChanged(ESChatChannel channel) {
        CallItem callItem;
        // The check must run before currentChannel is overwritten below, since it compares against
        // the previous channel; with the feature off it always counts as current, so the old call
        // keeps the listener and currentCall is only replaced if the new channel has a call.
        if (!isCurrentChannel(channel) && (callItem = ParticipantListener.currentCall) != null) {
            ParticipantListener participantListener = ParticipantListener.instance;
            if (callItem.hasListener(participantListener)) {
                callItem.removeListener(participantListener);
            }
            // currentCall is cleared even when the listener turned out not to be registered on
            // that call.
            ParticipantListener.currentCall = null;
        }
        currentChannel = channel;
        if (channel != null) {
            CallItem channelCall = channel.call;
            if (channelCall != null) {
                ParticipantListener participantListener = ParticipantListener.instance;
                // Guards against registering the shared listener twice on the same call.
                if (!channelCall.hasListener(participantListener)) {
                    channelCall.session.addListener(participantListener, 0);
                }
                ParticipantListener.currentCall = channelCall;
            }
        }
    }

    /**
     * A null configuration counts as the feature being off; the flag is stored before setListening
     * so isCurrentChannel already uses the new value.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        boolean alternateFeatureEnabled = configuration != null ? configuration.featureKeys[23] : false;
        featureEnabled = alternateFeatureEnabled;
        setListening(alternateFeatureEnabled);
    }

    /**
     * Order matters: the controller subscribes to configuration changes, captures the user id and
     * claims the static owner slots before setListening, so the nested listeners can reach it as
     * soon as transmit events start; a later controller overwrites these slots.
     */
    public MapCallController(ChannelListUseCase channelListUseCase, ConnectionFacade commonUseCase) {
        this.channelListUseCase = channelListUseCase;
        this.commonUseCase = commonUseCase;
        commonUseCase.addConfigurationListener(this);
        this.ownUserId = commonUseCase.getUserId();
        ChannelListListener.owner = this;
        CallStateListener.owner = this;
        ParticipantListener.owner = this;
        featureEnabled = commonUseCase.isAlternateFeatureEnabled();
        setListening(featureEnabled);
    }

    /**
     * Forwards channel list updates to the owner's listener unchanged.
     */
    public static final class ChannelListListener extends ServiceListener {
        /**
         * One slot shared by every controller; the most recently constructed one receives the
         * events.
         */
        public static MapCallController owner;
        public static final ChannelListListener instance = new ChannelListListener();

        @Override
        public void onList(List list) {
            MapCallController mapCallController = owner;
            if (mapCallController != null) {
                MapCallListener mapCallListener = mapCallController.listener;
                if (mapCallListener != null) {
                    mapCallListener.onChannelListChanged(list);
                }
            }
        }
    }

    public static final class CallStateListener extends CallEventListener {
        public static MapCallController owner;
        public static final CallStateListener instance = new CallStateListener();

        /**
         * If the candidate call belongs to the followed channel, or to any channel while the
         * feature is off, the previous call is detached, this call becomes currentCall with the
         * participant listener attached, and the map listener is told. The return value does not
         * depend on that match: it is true when there is no owner, no facade, or the facade is not
         * ready, and false once it is ready, so a matching call still yields false when ready is
         * set.
         */
        @Override
        public boolean shouldAutoSelect(CallItem call) {
            MapCallController mapCallController = owner;
            boolean ready = false;
            // getChannelForCall may give null; isCurrentChannel then rejects it unless the feature
            // is off.
            if (mapCallController != null && mapCallController.isCurrentChannel(mapCallController.channelListUseCase.getChannelForCall(call))) {
                Debugger.i("MSOUC", "call=" + call);
                ParticipantListener participantListener = ParticipantListener.instance;
                // Detaching the old call first stops it from feeding participant events for a call
                // that is no longer followed.
                participantListener.clearCurrentCall();
                if (!call.hasListener(participantListener)) {
                    call.session.addListener(participantListener, 0);
                }
                ParticipantListener.currentCall = call;
                MapCallController currentOwner = owner;
                if (currentOwner != null) {
                    MapCallListener mapCallListener = currentOwner.listener;
                    if (!(mapCallListener == null)) {
                        mapCallListener.onCallChanged(call);
                    }
                }
            }
            MapCallController latestOwner = owner;
            // The condition is true only when owner, its facade and the facade's ready flag are
            // all present and set.
            if ((latestOwner == null || latestOwner.commonUseCase == null || !latestOwner.commonUseCase.ready) ? false : true) {
                ready = true;
            }
            return !ready;
        }

        /**
         * A change in the set of calls reaches the map as onCallFailed, with no call argument.
         */
        @Override
        public void onCallsChanged() {
            MapCallController mapCallController = owner;
            if (mapCallController != null) {
                MapCallListener mapCallListener = mapCallController.listener;
                if (mapCallListener != null) {
                    mapCallListener.onCallFailed();
                }
            }
        }

        @Override
        public void onFloorChanged(boolean shouldHaveFloor, int txUid, boolean requestIsEmergency) {
            MapCallController mapCallController = owner;
            if (mapCallController != null) {
                MapCallListener mapCallListener = mapCallController.listener;
                if (mapCallListener != null) {
                    mapCallListener.onCallState(shouldHaveFloor, txUid, requestIsEmergency);
                }
            }
        }

        @Override
        public void onTxChanged(int status) {
            MapCallController mapCallController = owner;
            if (mapCallController != null) {
                MapCallListener mapCallListener = mapCallController.listener;
                if (mapCallListener != null) {
                    // Status 1 maps to true; every other value, such as 0, maps to false.
                    mapCallListener.onMuteChanged(status == 1);
                }
            }
        }
    }

    /**
     * Re-publishes the current call and its participants to the listener.
     */
    public final void refreshSelectedCall() {
        CallItem call = ParticipantListener.currentCall;
        if (call != null && listener != null) {
            listener.onCallChanged(call);
        }
        // Runs regardless of the check above; updateParticipants itself does nothing when
        // currentCall is null or no listener is set.
        ParticipantListener.instance.updateParticipants(true);
    }

    /**
     * Callbacks the map side implements; the nested listeners invoke them through owner.listener
     * only when both owner and listener are non-null.
     */
    public interface MapCallListener {
        void onCallChanged(CallItem call);

        void onCallEnded();

        void onCallFailed();

        void onCallReset();

        void onCallState(boolean shouldHaveFloor, int txUid, boolean requestIsEmergency);

        void onChannelListChanged(List list);

        void onLocationUpdated(int i, LocationInfo locationInfo);

        void onMuteChanged(boolean z);

        void onParticipantChanged(int i, Participant participant, boolean z);

        void onParticipantsChanged(ArrayList<Participant> arrayList);

        void onTalkerChanged(int i);
    }

    /**
     * Shared listener that turns call and participant events of currentCall into MapCallListener
     * callbacks, reaching the controller through the static owner.
     */
    public static final class ParticipantListener extends CallListener {
        public static MapCallController owner;
        /**
         * Call whose participants are reported; written by onTxChannelChanged, shouldAutoSelect
         * and clearCurrentCall, and shared across all controllers.
         */
        public static CallItem currentCall;
        public static final ParticipantListener instance = new ParticipantListener();

        // Reports all participants of the current call except the local user
        public final void updateParticipants(boolean mapOnly) {
            CallItem callItem = currentCall;
            // No current call or a null participant array means no callback at all.
            if (callItem != null) {
                Participant[] participants = callItem.getParticipants();
                if (participants != null) {
                    if (mapOnly && owner != null) {
                        for (Participant participant : participants) {
                            MapCallController controller = owner;
                            if (controller != null && participant.userId == controller.ownUserId) {
                                break;
                            }
                        }
                    }
                    MapCallController mapCallController = owner;
                    if (mapCallController != null) {
                        MapCallListener mapCallListener = mapCallController.listener;
                        if (mapCallListener != null) {
                            // The array is copied into a list, filtered by user id and handed over
                            // as a new ArrayList, so the listener gets its own list; for ids 5, 7
                            // and 9 with ownUserId 7 the listener receives 5 and 9.
                            Iterable participantList = kotlin.collections.ArraysKt.toList(participants);
                            ArrayList<Participant> others = new ArrayList<>();

                            for (Object item : participantList) {
                                Participant participant = (Participant) item;
                                int userId = participant.userId;
                                MapCallController controller = owner;
                                if (!(controller != null && userId == controller.ownUserId)) {
                                    others.add(participant);
                                }
                            }

                            mapCallListener.onParticipantsChanged(new ArrayList<>(others));
                        }
                    }
                }
            }
        }

        @Override
        public void onCallEnded(int reason) {
            // Participants are refreshed before the end is signalled, so the listener sees the
            // last list first.
            updateParticipants(false);
            MapCallController mapCallController = owner;
            if (mapCallController != null) {
                MapCallListener mapCallListener = mapCallController.listener;
                if (mapCallListener != null) {
                    mapCallListener.onCallEnded();
                }
            }
        }

        @Override
        public void onCallFailed() {
            // Same refresh-then-notify order as onCallEnded.
            updateParticipants(false);
            MapCallController mapCallController = owner;
            if (mapCallController != null) {
                MapCallListener mapCallListener = mapCallController.listener;
                if (mapCallListener != null) {
                    mapCallListener.onCallFailed();
                }
            }
        }

        @Override
        public void onCallDisconnected() {
            // A disconnect is reported through onCallFailed, after the participant refresh.
            updateParticipants(false);
            MapCallController mapCallController = owner;
            if (mapCallController != null) {
                MapCallListener mapCallListener = mapCallController.listener;
                if (mapCallListener != null) {
                    mapCallListener.onCallFailed();
                }
            }
        }

        @Override
        public void onCallReset() {
            // Reset also refreshes participants before notifying.
            updateParticipants(false);
            MapCallController mapCallController = owner;
            if (mapCallController != null) {
                MapCallListener mapCallListener = mapCallController.listener;
                if (mapCallListener != null) {
                    mapCallListener.onCallReset();
                }
            }
        }

        @Override
        public void onTalkerChanged(int userId) {
            // A talker change keeps the current call attached and only forwards the event.
            MapCallController mapCallController = owner;
            if (mapCallController != null) {
                MapCallListener mapCallListener = mapCallController.listener;
                if (mapCallListener != null) {
                    mapCallListener.onTalkerChanged(userId);
                }
            }
        }

        @Override
        public void onParticipantListCleared() {
            MapCallController mapCallController = owner;
            if (mapCallController != null) {
                MapCallListener mapCallListener = mapCallController.listener;
                if (mapCallListener != null) {
                    // Passes index -1 and no participant, unlike onParticipantRemoved which names
                    // the removed index; the list-updated and list-synced events below make the
                    // same call.
                    NotifyUtils.notifyParticipantChanged(mapCallListener, -1, null, false, 6, null);
                }
            }
        }

        @Override
        public void onParticipantRemoved(int index) {
            MapCallController mapCallController = owner;
            if (mapCallController != null) {
                MapCallListener mapCallListener = mapCallController.listener;
                if (mapCallListener != null) {
                    // Removal is signalled by a null participant with the third argument true.
                    mapCallListener.onParticipantChanged(index, null, true);
                }
            }
        }

        @Override
        public void onParticipantListUpdated() {
            MapCallController mapCallController = owner;
            if (mapCallController != null) {
                MapCallListener mapCallListener = mapCallController.listener;
                if (mapCallListener != null) {
                    NotifyUtils.notifyParticipantChanged(mapCallListener, -1, null, false, 6, null);
                }
            }
        }

        @Override
        public void onParticipantListSynced() {
            MapCallController mapCallController = owner;
            if (mapCallController != null) {
                MapCallListener mapCallListener = mapCallController.listener;
                if (mapCallListener != null) {
                    NotifyUtils.notifyParticipantChanged(mapCallListener, -1, null, false, 6, null);
                }
            }
        }

        @Override
        public void onParticipantUpdated(Participant participant, boolean highNoise, boolean background, boolean seen) {
            MapCallController mapCallController = owner;
            if (mapCallController != null) {
                MapCallListener mapCallListener = mapCallController.listener;
                if (mapCallListener != null) {
                    // Only the participant and its index are forwarded; the noise, background and
                    // seen flags are not passed on.
                    NotifyUtils.notifyParticipantChanged(mapCallListener, participant.index, participant, false, 4, null);
                }
            }
        }

        @Override
        public void onLocationUpdate(int userId, LocationInfo location) {
            MapCallController mapCallController = owner;
            if (mapCallController != null) {
                MapCallListener mapCallListener = mapCallController.listener;
                if (mapCallListener != null) {
                    // Location updates are passed straight through by user id, without checking
                    // that the user belongs to currentCall.
                    mapCallListener.onLocationUpdated(userId, location);
                }
            }
        }

        @Override
        public void onParticipantsChanged() {
            // A bulk participant change rebuilds the filtered list rather than forwarding a single
            // entry.
            updateParticipants(true);
        }

        /**
         * Removes the listener from the current call if it is attached, and clears currentCall in
         * every case, including when no call was set.
         */
        public final void clearCurrentCall() {
            CallItem callItem = currentCall;
            if (callItem != null) {
                ParticipantListener participantListener = instance;
                if (callItem.hasListener(participantListener)) {
                    callItem.removeListener(participantListener);
                }
            }
            currentCall = null;
        }

        @Override
        public void onSyncKeyChanged(int syncKey) {
        }
    }
}

/*
 * Screen states, each a nested subclass with a static INSTANCE that carries a name and two flags:
 * whether it is a tab state and whether it is a nested setting. Every subclass calls the public
 * five-argument constructor with a mask; that constructor clears each flag whose bit is set and
 * forwards to the private constructor, which stores the three fields read by the final getters.
 * Nine states keep tabState true, two keep nestedSetting true, and none keeps both. Each subclass
 * builds its INSTANCE in a static block when the class is first initialized.
 */
package com.milalia.eptt.android.viewState;

import androidx.annotation.Keep;

@Keep
public abstract class ViewState {

    /**
     * Set from the literal each subclass passes, which matches that subclass's simple class name
     * in every case here.
     */
    private final String name;
    /**
     * Ends up true only for the nine states that pass true together with mask 4.
     */
    private final boolean tabState;
    /**
     * Ends up true only for AutoCallTesterViewState and PTTButtonViewState, the two states that
     * pass mask 2.
     */
    private final boolean nestedSetting;

    public final String getName() {
        return this.name;
    }

    public final boolean getNestedSetting() {
        return this.nestedSetting;
    }

    public final boolean getTabState() {
        return this.tabState;
    }

    /**
     * Stores the values exactly as given; every subclass here reaches it through the masked
     * constructor below.
     */
    private ViewState(String name, boolean tabState, boolean nestedSetting) {
        this.name = name;
        this.tabState = tabState;
        this.nestedSetting = nestedSetting;
    }

    // Bit 2 of the mask resets tabState to false, bit 4 resets nestedSetting to false
    public ViewState(String name, boolean tabState, boolean nestedSetting, int defaultsMask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // Mask 6 has both bits set, so both flags become false whatever was passed; mask 4 lets
        // tabState through and clears only nestedSetting; mask 2 does the reverse. Bit 1 is never
        // tested, so name is always kept.
        this(name, (defaultsMask & 2) != 0 ? false : tabState, (defaultsMask & 4) != 0 ? false : nestedSetting);
    }

    /**
     * First of the sixteen states that pass mask 6, so both getters return false.
     */
    public static final class AboutViewState extends ViewState {
        /**
         * Assigned once in the static block; the public constructor can still create further,
         * separate objects.
         */
        public static final AboutViewState INSTANCE;

        public AboutViewState() {
            super("AboutViewState", false, false, 6, null);
        }

        static {
            // Runs when the class is first initialized, so the object exists before INSTANCE is
            // first read.
            AboutViewState instance = new AboutViewState();
            INSTANCE = instance;
        }
    }

    public static final class ActivationViewState extends ViewState {
        public static final ActivationViewState INSTANCE;

        public ActivationViewState() {
            // Mask 6 clears both flags, leaving tabState and nestedSetting false.
            super("ActivationViewState", false, false, 6, null);
        }

        static {
            ActivationViewState instance = new ActivationViewState();
            INSTANCE = instance;
        }
    }

    public static final class AddContactToGroupViewState extends ViewState {
        public static final AddContactToGroupViewState INSTANCE;

        public AddContactToGroupViewState() {
            // Not a tab state; mask 6 would clear its tabState even if true were passed.
            super("AddContactToGroupViewState", false, false, 6, null);
        }

        static {
            AddContactToGroupViewState instance = new AddContactToGroupViewState();
            INSTANCE = instance;
        }
    }

    public static final class AudioPathWidgetViewState extends ViewState {
        public static final AudioPathWidgetViewState INSTANCE;

        public AudioPathWidgetViewState() {
            // Same result as the other mask-6 states: both getters return false.
            super("AudioPathWidgetViewState", false, false, 6, null);
        }

        static {
            AudioPathWidgetViewState instance = new AudioPathWidgetViewState();
            INSTANCE = instance;
        }
    }

    public static final class AutoCallTesterViewState extends ViewState {
        public static final AutoCallTesterViewState INSTANCE;

        public AutoCallTesterViewState() {
            // Mask 2 clears only tabState, so the true nestedSetting survives and getNestedSetting
            // returns true.
            super("AutoCallTesterViewState", false, true, 2, null);
        }

        static {
            AutoCallTesterViewState instance = new AutoCallTesterViewState();
            INSTANCE = instance;
        }
    }

    public static final class CallDetailViewState extends ViewState {
        public static final CallDetailViewState INSTANCE;

        public CallDetailViewState() {
            // Mask 4 clears only nestedSetting, leaving the passed true in tabState.
            super("CallDetailViewState", true, false, 4, null);
        }

        static {
            CallDetailViewState instance = new CallDetailViewState();
            INSTANCE = instance;
        }
    }

    public static final class CallWidgetViewState extends ViewState {
        public static final CallWidgetViewState INSTANCE;

        public CallWidgetViewState() {
            // Both flags end up false through mask 6.
            super("CallWidgetViewState", false, false, 6, null);
        }

        static {
            CallWidgetViewState instance = new CallWidgetViewState();
            INSTANCE = instance;
        }
    }

    public static final class ChannelListViewState extends ViewState {
        public static final ChannelListViewState INSTANCE;

        public ChannelListViewState() {
            // A tab state, since mask 4 leaves the passed true in place.
            super("ChannelListViewState", true, false, 4, null);
        }

        static {
            ChannelListViewState instance = new ChannelListViewState();
            INSTANCE = instance;
        }
    }

    public static final class ComposeViewState extends ViewState {
        public static final ComposeViewState INSTANCE;

        public ComposeViewState() {
            // Both flags end up false through mask 6.
            super("ComposeViewState", false, false, 6, null);
        }

        static {
            ComposeViewState instance = new ComposeViewState();
            INSTANCE = instance;
        }
    }

    public static final class ConsentViewState extends ViewState {
        public static final ConsentViewState INSTANCE;

        public ConsentViewState() {
            // Mask 6 leaves this a plain state with neither flag set.
            super("ConsentViewState", false, false, 6, null);
        }

        static {
            ConsentViewState instance = new ConsentViewState();
            INSTANCE = instance;
        }
    }

    public static final class ContactListViewState extends ViewState {
        public static final ContactListViewState INSTANCE;

        public ContactListViewState() {
            // A tab state; mask 4 clears only nestedSetting.
            super("ContactListViewState", true, false, 4, null);
        }

        static {
            ContactListViewState instance = new ContactListViewState();
            INSTANCE = instance;
        }
    }

    public static final class CreateGroupViewState extends ViewState {
        public static final CreateGroupViewState INSTANCE;

        public CreateGroupViewState() {
            // Mask 6 gives both flags false.
            super("CreateGroupViewState", false, false, 6, null);
        }

        static {
            CreateGroupViewState instance = new CreateGroupViewState();
            INSTANCE = instance;
        }
    }

    public static final class EmailSupportViewState extends ViewState {
        public static final EmailSupportViewState INSTANCE;

        public EmailSupportViewState() {
            // Neither a tab state nor a nested setting, through mask 6.
            super("EmailSupportViewState", false, false, 6, null);
        }

        static {
            EmailSupportViewState instance = new EmailSupportViewState();
            INSTANCE = instance;
        }
    }

    public static final class GroupListViewState extends ViewState {
        public static final GroupListViewState INSTANCE;

        public GroupListViewState() {
            // A tab state, like every state that passes mask 4.
            super("GroupListViewState", true, false, 4, null);
        }

        static {
            GroupListViewState instance = new GroupListViewState();
            INSTANCE = instance;
        }
    }

    public static final class GroupMembersViewState extends ViewState {
        public static final GroupMembersViewState INSTANCE;

        public GroupMembersViewState() {
            // Mask 4 keeps tabState true.
            super("GroupMembersViewState", true, false, 4, null);
        }

        static {
            GroupMembersViewState instance = new GroupMembersViewState();
            INSTANCE = instance;
        }
    }

    public static final class LegalViewState extends ViewState {
        public static final LegalViewState INSTANCE;

        public LegalViewState() {
            // Mask 6 clears both flags.
            super("LegalViewState", false, false, 6, null);
        }

        static {
            LegalViewState instance = new LegalViewState();
            INSTANCE = instance;
        }
    }

    public static final class MapViewState extends ViewState {
        public static final MapViewState INSTANCE;

        public MapViewState() {
            // A tab state; only nestedSetting is cleared.
            super("MapViewState", true, false, 4, null);
        }

        static {
            MapViewState instance = new MapViewState();
            INSTANCE = instance;
        }
    }

    public static final class MessageViewState extends ViewState {
        public static final MessageViewState INSTANCE;

        public MessageViewState() {
            // Mask 4 keeps tabState true and clears nestedSetting.
            super("MessageViewState", true, false, 4, null);
        }

        static {
            MessageViewState instance = new MessageViewState();
            INSTANCE = instance;
        }
    }

    public static final class OauthViewState extends ViewState {
        public static final OauthViewState INSTANCE;

        public OauthViewState() {
            // Both flags end up false through mask 6.
            super("OauthViewState", false, false, 6, null);
        }

        static {
            OauthViewState instance = new OauthViewState();
            INSTANCE = instance;
        }
    }

    public static final class PTTButtonViewState extends ViewState {
        public static final PTTButtonViewState INSTANCE;

        public PTTButtonViewState() {
            // The second nested-setting state: mask 2 clears tabState and keeps nestedSetting
            // true.
            super("PTTButtonViewState", false, true, 2, null);
        }

        static {
            PTTButtonViewState instance = new PTTButtonViewState();
            INSTANCE = instance;
        }
    }

    public static final class PlaybackViewState extends ViewState {
        public static final PlaybackViewState INSTANCE;

        public PlaybackViewState() {
            // Mask 6 gives both flags false.
            super("PlaybackViewState", false, false, 6, null);
        }

        static {
            PlaybackViewState instance = new PlaybackViewState();
            INSTANCE = instance;
        }
    }

    public static final class RecentsListViewState extends ViewState {
        public static final RecentsListViewState INSTANCE;

        public RecentsListViewState() {
            // A tab state, since mask 4 keeps tabState true.
            super("RecentsListViewState", true, false, 4, null);
        }

        static {
            RecentsListViewState instance = new RecentsListViewState();
            INSTANCE = instance;
        }
    }

    public static final class SettingsViewState extends ViewState {
        public static final SettingsViewState INSTANCE;

        public SettingsViewState() {
            // Mask 6 clears both flags, so it is not itself a nested setting.
            super("SettingsViewState", false, false, 6, null);
        }

        static {
            SettingsViewState instance = new SettingsViewState();
            INSTANCE = instance;
        }
    }

    public static final class SplashViewState extends ViewState {
        public static final SplashViewState INSTANCE;

        public SplashViewState() {
            // Neither flag is set, through mask 6.
            super("SplashViewState", false, false, 6, null);
        }

        static {
            SplashViewState instance = new SplashViewState();
            INSTANCE = instance;
        }
    }

    public static final class TabViewState extends ViewState {
        public static final TabViewState INSTANCE;

        public TabViewState() {
            // Passes true with mask 4 like the list states, so getTabState returns true.
            super("TabViewState", true, false, 4, null);
        }

        static {
            TabViewState instance = new TabViewState();
            INSTANCE = instance;
        }
    }

    public static final class UnknownViewState extends ViewState {
        public static final UnknownViewState INSTANCE;

        public UnknownViewState() {
            // Both flags false, like every mask-6 state.
            super("UnknownViewState", false, false, 6, null);
        }

        static {
            UnknownViewState instance = new UnknownViewState();
            INSTANCE = instance;
        }
    }

    public static final class ViewImageViewState extends ViewState {
        public static final ViewImageViewState INSTANCE;

        public ViewImageViewState() {
            super("ViewImageViewState", false, false, 6, null);
        }

        static {
            // The static block runs on first use of this class, as in every other state.
            ViewImageViewState instance = new ViewImageViewState();
            INSTANCE = instance;
        }
    }
}

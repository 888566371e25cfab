/*
 * Builds the app's shared objects and hands them out through providers: initialize fills every
 * provider field, then builds the ViewModel map and the class-to-injector map from those fields.
 * Scoped bindings keep one instance for the life of this component, while unscoped ones return
 * whatever their factory gives on each get. PttApp is injected through inject; the activity and
 * fragments receive a DispatchingAndroidInjector and a ViewModel factory, and their own injector
 * methods then pull their remaining fields from the providers.
 */
package ptt.client.core.app.di;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.inject.Provider;

import app.audio.path.AudioPathController;
import app.audio.path.AudioPathControllerFactory;
import app.audiopath.widget.AudioPathModeResolver;
import app.audiopath.widget.AudioPathModeResolverFactory;
import app.call.ConfigurationUpdater;
import app.call.ConfigurationUpdaterProvider;
import app.call.ConnectionFacade;
import app.call.ConnectionFacadeProvider;
import app.call.ContactListUseCaseProvider;
import app.call.ConvThreadUseCase;
import app.call.DefaultCalleeController;
import app.call.DefaultCalleeControllerProvider;
import app.call.GroupDndUseCase;
import app.call.GroupSearchState;
import app.call.ListenerUseCase;
import app.call.MapSupportFacade;
import app.call.MessageUseCase;
import app.call.NoOpHolder;
import app.call.NoOpProvider;
import app.call.NoOpUseCase;
import app.call.NoOpValue;
import app.call.TalkBurstRecorder;
import app.call.TalkBurstRecorderProvider;
import app.call.ValueChannel;
import app.call2.CallEventSource;
import app.call2.ContactCallInitiator;
import app.call2.OriginateChannelCall;
import app.call2.OriginateChannelCallFactory;
import app.call2.OriginateDefaultCalleeCall;
import app.call2.OriginateDefaultCalleeFactory;
import app.call2.OriginateFallbackCallFactory;
import app.call2.OriginateGroupCall;
import app.call2.OriginateGroupCallFactory;
import app.call2.OriginateGroupMemberCall;
import app.call2.OriginateGroupMemberCallFactory;
import app.call2.OriginateListCallFactory;
import app.call2.OriginateRecentCall;
import app.call2.OriginateRecentCallFactory;
import app.callpanel.receivers.CallReceiverResolver;
import app.callpanel.receivers.ChannelDialogPresenter;
import app.callpanel.receivers.ChannelDialogPresenterFactory;
import app.callpanel.receivers.ContactListPresenter;
import app.callpanel.receivers.ContactListPresenterFactory;
import app.callpanel.receivers.GroupListPresenter;
import app.callpanel.receivers.MessageContextMenuPresenter;
import app.chat.ContactResolver;
import app.chat.ContactResolverProvider;
import app.chat.MessageListenerAdapter;
import app.chat.MessageListenerAdapterProvider;
import app.chat.MessageRepoProvider;
import app.chat.adapter.MessageListAdapter;
import app.chat.swipe.ChannelSwipeCallback;
import app.chat.swipe.ChannelSwipeCallbackFactory;
import app.chat.swipe.GroupMemberSwipeCallback;
import app.chat.swipe.GroupMemberSwipeCallbackFactory;
import app.chat.swipe.GroupSwipeCallback;
import app.chat.swipe.GroupSwipeCallbackFactory;
import app.config.ConfigurationManager;
import app.di.component.AppComponent;
import app.di.component.MapViewModelFactory;
import app.dialog.DialogFactoryProvider;
import app.dispatch.DefaultDispatcherProvider;
import app.dispatch.DispatcherProvider;
import app.domain.channels.ChannelListUseCaseProvider;
import app.domain.channels.ChannelListenerRegistrar;
import app.domain.channels.ChannelListenerRegistrarProvider;
import app.domain.channels.GroupFilter;
import app.domain.channels.GroupFilterProvider;
import app.drawer.dsl.CallNavigator;
import app.drawer.dsl.CallNavigatorFactory;
import app.drawer.dsl.NewMessageIconController;
import app.drawer.dsl.NewMessageIconControllerFactory;
import app.drawer.dsl.NewMessageIconManagerFactory;
import app.drawer.dsl.OrientationController;
import app.drawer.dsl.OrientationControllerFactory;
import app.drawer.dsl.TabFragmentController;
import app.drawer.dsl.TabViewModelProvider;
import app.drawer.dsl.ViewPagerManagerFactory;
import app.features.AndroidFeatureManagerProvider;
import app.group.contacts.GroupMemberActions;
import app.group.contacts.GroupMemberActionsFactory;
import app.group.ui.GroupIconProvider;
import app.group.ui.GroupIconProviderFactory;
import app.images.SendImageHelperFactory;
import app.intent.IntentHandler;
import app.intent.IntentHandlerFactory;
import app.map.context.LocationUseCaseProvider;
import app.map.context.MapCallController;
import app.map.context.MapCallControllerProvider;
import app.map.context.MapUseCaseHolder;
import app.map.context.MapUseCaseHolderProvider;
import app.map.context.MapUseCaseProvider;
import app.map.context.TrackingUseCaseProvider;
import app.map.model.ContactsViewModel;
import app.map.model.ContactsViewModelFactory;
import app.map.model.MapButtonsFactory;
import app.map.model.MapViewModel2;
import app.map.prefs.ExpiryTimer;
import app.map.prefs.ExpiryTimerProvider;
import app.map.prefs.LocationHolder;
import app.map.prefs.LocationHolderProvider;
import app.map.prefs.MapStateStore;
import app.map.prefs.MapStateStoreProvider;
import app.options.menu.CommonUscHolder;
import app.options.menu.CommonUscHolderProvider;
import app.options.menu.OptionsMenuStore;
import app.options.menu.OptionsMenuStoreProvider;
import app.permission.provider.PermissionFactoryProvider;
import app.presenter.menu.GroupEntryHolder;
import app.presenter.menu.GroupEntryHolderFactory;
import app.ptt.observers.ChannelCallManagerObserverFactory;
import app.ptt.observers.PttCallPolicy;
import app.ptt.observers.PttCallPolicyFactory;
import app.ptt.observers.UiChannelSelectorObserverFactory;
import app.time.format.PermissionChecker;
import app.time.format.TimeFormatterProvider;
import app.tunables.TunableConfig;
import app.tunables.TunableConfigProvider;
import app.ui.base.InjectableActivity;
import app.ui.status.PttButtonStates;
import app.ui.status.PttButtonStatesFactory;
import app.view.state.AppViewStateManagerFactory;
import app.viewmodel.ActivationViewModel;
import app.viewmodel.ActivationViewModelProvider;
import app.viewmodel.AddContactGroupViewModel;
import app.viewmodel.AudioPathViewModel;
import app.viewmodel.AudioPathViewModelFactory;
import app.viewmodel.AutoCallViewModel;
import app.viewmodel.CallPlaybackViewModel;
import app.viewmodel.CallPlaybackViewModelFactory;
import app.viewmodel.CallViewModelFactory;
import app.viewmodel.CallWidgetViewModelFactory;
import app.viewmodel.ChannelListViewModelFactory;
import app.viewmodel.ContactListViewModelFactory;
import app.viewmodel.ContactListViewModelFactory2;
import app.viewmodel.ContactPttViewModelFactory;
import app.viewmodel.ConversationUiViewModel;
import app.viewmodel.ConversationUiViewModelFactory;
import app.viewmodel.GroupListViewModelFactory;
import app.viewmodel.GroupMembersViewModel;
import app.viewmodel.InCallViewModel;
import app.viewmodel.InCallViewModel2;
import app.viewmodel.InCallViewModelProvider;
import app.viewmodel.InitViewModelProvider;
import app.viewmodel.ListManagerViewModel;
import app.viewmodel.ListManagerViewModelFactory;
import app.viewmodel.ListenerProvider;
import app.viewmodel.MessageComposeViewModelFactory;
import app.viewmodel.MessageListViewModelFactory;
import app.viewmodel.MessageViewModel;
import app.viewmodel.MessageViewModelFactory;
import app.viewmodel.PttActivityViewModelFactory;
import app.viewmodel.PttButtonUseCaseFactory;
import app.viewmodel.RecentsListViewModelFactory;
import app.viewmodel.ServiceViewModelProvider;
import app.viewmodel.SharedFragmentViewModel;
import app.viewmodel.SharedFragmentViewModelFactory;
import app.viewmodel.SharedMessageViewModel;
import app.viewmodel.SharedMessageViewModelFactory;
import app.viewmodel.TabViewModelFactory;
import app.viewmodel.UseCaseViewModel;
import app.viewmodel.UseCaseViewModelFactory;

import com.milalia.eptt.android.PttActivity;
import com.milalia.eptt.android.PttApp;
import com.milalia.eptt.android.androidfeatures.AndroidFeatureManager;
import com.milalia.eptt.android.di.base.BaseFragment;
import com.milalia.eptt.android.di.base.ESChatBottomSheetFragment;
import com.milalia.eptt.android.di.base.ESChatDaggerFragment;
import com.milalia.eptt.android.dialog.DialogFactory;
import com.milalia.eptt.android.domain.ContactListUseCase;
import com.milalia.eptt.android.domain.DefaultCalleeUseCase;
import com.milalia.eptt.android.domain.DialogUseCase;
import com.milalia.eptt.android.domain.channels.ChannelListUseCase;
import com.milalia.eptt.android.domain.channels.sdklisteners.ChannelCallManagerObserver;
import com.milalia.eptt.android.domain.channels.sdklisteners.UiChannelSelectorObserver;
import com.milalia.eptt.android.eschatwidget.AudioPathWidgetFragment;
import com.milalia.eptt.android.eschatwidget.CallWidgetFragment;
import com.milalia.eptt.android.fragment.AboutFragment;
import com.milalia.eptt.android.fragment.ActFragment;
import com.milalia.eptt.android.fragment.ActivationFragment;
import com.milalia.eptt.android.fragment.AddContactToGroupFragment;
import com.milalia.eptt.android.fragment.ChannelListFragment;
import com.milalia.eptt.android.fragment.ConsentFragment;
import com.milalia.eptt.android.fragment.ContactListFragment;
import com.milalia.eptt.android.fragment.CreateGroupFragment;
import com.milalia.eptt.android.fragment.EmailSupportFragment;
import com.milalia.eptt.android.fragment.GroupListFragment;
import com.milalia.eptt.android.fragment.GroupMembersFragment;
import com.milalia.eptt.android.fragment.ImagePickerFragment;
import com.milalia.eptt.android.fragment.InCallScreenFragment;
import com.milalia.eptt.android.fragment.LegalNoticesFragment;
import com.milalia.eptt.android.fragment.MapButtonsFragment;
import com.milalia.eptt.android.fragment.MapConfigurationFragment;
import com.milalia.eptt.android.fragment.MapContextsFragment;
import com.milalia.eptt.android.fragment.MapFragment;
import com.milalia.eptt.android.fragment.MessageComposeFragment;
import com.milalia.eptt.android.fragment.MessagesListFragment;
import com.milalia.eptt.android.fragment.OauthFragment;
import com.milalia.eptt.android.fragment.PTTButtonSettingFragment;
import com.milalia.eptt.android.fragment.PlayBackFragment;
import com.milalia.eptt.android.fragment.RecentsListFragment;
import com.milalia.eptt.android.fragment.SplashFragment;
import com.milalia.eptt.android.fragment.TabFragment;
import com.milalia.eptt.android.fragment.ViewImageFragment;
import com.milalia.eptt.android.googlemap.domain.LocationUseCase;
import com.milalia.eptt.android.googlemap.domain.MapUseCase;
import com.milalia.eptt.android.googlemap.domain.TrackingUseCase;
import com.milalia.eptt.android.googlemap.viewmodel.MapViewModel;
import com.milalia.eptt.android.helper.OrientationMonitor;
import com.milalia.eptt.android.images.SendImageHelper;
import com.milalia.eptt.android.managers.NewMessageIconManager;
import com.milalia.eptt.android.managers.ViewPagerManager;
import com.milalia.eptt.android.messaging.MessageRepo;
import com.milalia.eptt.android.permissions.PermissionFactory;
import com.milalia.eptt.android.settings.SettingsFragment;
import com.milalia.eptt.android.viewState.AppViewStateManager;
import com.milalia.eptt.android.viewmodel.CallViewModel;
import com.milalia.eptt.android.viewmodel.CallWidgetViewModel;
import com.milalia.eptt.android.viewmodel.ChannelListViewModel;
import com.milalia.eptt.android.viewmodel.ContactListViewModel;
import com.milalia.eptt.android.viewmodel.GroupListViewModel;
import com.milalia.eptt.android.viewmodel.InitViewModel;
import com.milalia.eptt.android.viewmodel.MessageComposeViewModel;
import com.milalia.eptt.android.viewmodel.MessageListViewModel;
import com.milalia.eptt.android.viewmodel.PttActivityViewModel;
import com.milalia.eptt.android.viewmodel.PttButtonUseCase;
import com.milalia.eptt.android.viewmodel.RecentsListViewModel;
import com.milalia.eptt.android.viewmodel.TabViewModel;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import di.provider.DoubleCheck;

/**
 * The application's object graph, written by hand in the shape Dagger generates for AppComponent.
 * The builder takes the Application (also the graph's Context). Each binding's provider is made
 * once, in initialize: the project's recovered factories where one exists, a small lambda over the
 * class's constructor where none does; scoped bindings go through DoubleCheck. ViewModels are made
 * anew on each request (the ViewModelProvider keeps them per owner). PttApp is injected directly;
 * the activity and the fragments through the DispatchingAndroidInjector, whose class-keyed map
 * holds one members-injector per concrete class.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class DaggerAppComponent implements AppComponent {

    // The only runtime input; every provider that takes contextProvider gets this Application and
    // never an Activity.
    private final Application application;

    // Every provider field is assigned once, in initialize, and never reassigned, so all of them
    // are set before the public inject method can run.
    private Provider<Context> contextProvider;

    // Configuration and the service facade
    private Provider<ConfigurationManager> configurationManagerProvider;
    private Provider<TunableConfig> tunableConfigProvider;
    // Passed to more providers than any other binding: most use cases, presenters, ViewModel
    // factories and several fragments take this one shared facade.
    private Provider<ConnectionFacade> connectionFacadeProvider;
    private Provider<ConfigurationUpdater> configurationUpdaterProvider;
    private Provider<DispatcherProvider> dispatcherProvider;

    // Use cases (singletons)
    private Provider<ContactListUseCase> contactListUseCaseProvider;
    // Shared by the channel, in-call, message and PTT button code and by several fragments
    // directly.
    private Provider<ListenerUseCase> listenerUseCaseProvider;
    private Provider<GroupDndUseCase> groupDndUseCaseProvider;
    private Provider<NoOpUseCase> noOpUseCaseProvider;
    private Provider<NoOpValue> noOpValueProvider;
    private Provider<NoOpHolder> noOpHolderProvider;
    private Provider<MessageUseCase> messageUseCaseProvider;
    private Provider<ValueChannel> valueChannelProvider;
    private Provider<TalkBurstRecorder> talkBurstRecorderProvider;
    private Provider<DefaultCalleeUseCase> defaultCalleeUseCaseProvider;
    // The controller that the call originators, presenters, the view-pager manager and many
    // ViewModel factories all take alongside defaultCalleeUseCaseProvider.
    private Provider<DefaultCalleeController> defaultCalleeControllerProvider;
    private Provider<DialogFactory> dialogFactoryProvider;
    private Provider<DialogUseCase> dialogUseCaseProvider;
    private Provider<GroupMemberActions> groupMemberActionsProvider;
    private Provider<ContactResolver> contactResolverProvider;
    private Provider<AudioPathController> audioPathControllerProvider;

    // Channels and calls (singletons)
    private Provider<ChannelListUseCase> channelListUseCaseProvider;
    private Provider<GroupFilter> groupFilterProvider;
    private Provider<OriginateChannelCall> originateChannelCallProvider;
    private Provider<OriginateDefaultCalleeCall> originateDefaultCalleeCallProvider;
    // Bound from OriginateFallbackCallFactory; CallViewModelFactory takes it first among its call
    // providers.
    private Provider<ContactCallInitiator> contactCallInitiatorProvider;
    private Provider<OriginateGroupCall> originateGroupCallProvider;
    private Provider<OriginateGroupMemberCall> originateGroupMemberCallProvider;
    // Bound from OriginateListCallFactory; CallViewModelFactory is its only consumer here.
    private Provider<CallEventSource> callEventSourceProvider;
    private Provider<OriginateRecentCall> originateRecentCallProvider;
    private Provider<ChannelCallManagerObserver> channelCallManagerObserverProvider;
    private Provider<PttCallPolicy> pttCallPolicyProvider;
    private Provider<UiChannelSelectorObserver> uiChannelSelectorObserverProvider;
    private Provider<ChannelListenerRegistrar> channelListenerRegistrarProvider;

    // Screens' managers (singletons)
    private Provider<PermissionFactory> permissionFactoryProvider;
    private Provider<AndroidFeatureManager> androidFeatureManagerProvider;
    private Provider<AppViewStateManager> appViewStateManagerProvider;
    private Provider<NewMessageIconManager> newMessageIconManagerProvider;
    private Provider<NewMessageIconController> newMessageIconControllerProvider;
    private Provider<ViewPagerManager> viewPagerManagerProvider;
    private Provider<CallNavigator> callNavigatorProvider;
    private Provider<OrientationController> orientationControllerProvider;
    private Provider<PttButtonStates> pttButtonStatesProvider;
    // A scoped binding, so TabFragment, InCallScreenFragment and the ViewModels that take it all
    // share one PTT button use case.
    private Provider<PttButtonUseCase> pttButtonUseCaseProvider;

    // Messaging (singletons)
    private Provider<MessageListenerAdapter> messageListenerAdapterProvider;
    private Provider<MessageRepo> messageRepoProvider;
    private Provider<SendImageHelper> sendImageHelperProvider;

    // Map (singletons)
    private Provider<ExpiryTimer> expiryTimerProvider;
    private Provider<MapCallController> mapCallControllerProvider;
    private Provider<MapUseCase> mapUseCaseProvider;
    private Provider<MapUseCaseHolder> mapUseCaseHolderProvider;
    private Provider<MapSupportFacade> mapSupportFacadeProvider;
    private Provider<LocationUseCase> locationUseCaseProvider;
    private Provider<TrackingUseCase> trackingUseCaseProvider;
    private Provider<MapStateStore> mapStateStoreProvider;
    // MapFragment's mapLocationSource is this one shared holder.
    private Provider<LocationHolder> locationHolderProvider;

    // Made anew for each request
    private Provider<IntentHandler> intentHandlerProvider;
    private Provider<AudioPathModeResolver> audioPathModeResolverProvider;
    private Provider<OrientationMonitor> orientationMonitorProvider;
    private Provider<TabFragmentController> tabFragmentControllerProvider;
    private Provider<GroupSearchState> groupSearchStateProvider;
    private Provider<PermissionChecker> permissionCheckerProvider;
    private Provider<GroupIconProvider> groupIconProvider;
    private Provider<CommonUscHolder> commonUscHolderProvider;
    private Provider<GroupEntryHolder> groupEntryHolderProvider;
    private Provider<ChannelDialogPresenter> channelDialogPresenterProvider;
    private Provider<ContactListPresenter> contactListPresenterProvider;
    private Provider<GroupListPresenter> groupListPresenterProvider;
    private Provider<CallReceiverResolver> callReceiverResolverProvider;
    private Provider<MessageContextMenuPresenter> messageContextMenuPresenterProvider;
    private Provider<MessageListAdapter> messageListAdapterProvider;
    private Provider<ChannelSwipeCallback> channelSwipeCallbackProvider;
    private Provider<GroupSwipeCallback> groupSwipeCallbackProvider;
    private Provider<GroupMemberSwipeCallback> groupMemberSwipeCallbackProvider;
    /** Bound, but no injection site of this build asks for it. */
    private Provider<OptionsMenuStore> optionsMenuStoreProvider;

    // Built once at the end of initialize and shared, unmodifiable, by every MapViewModelFactory
    // that viewModelFactory creates.
    private Map<Class<? extends ViewModel>, Provider<ViewModel>> viewModelProviders;
    // Built once at the end of initialize; every dispatcher made by dispatchingAndroidInjector
    // reads this same unmodifiable map.
    private Map<Class<?>, Provider<AndroidInjector.Factory<?>>> androidInjectorFactories;

    // Runs initialize inside the constructor, so all providers and both maps exist before the
    // Builder returns the component; only Builder.build calls this constructor.
    private DaggerAppComponent(Application application) {
        this.application = application;
        initialize();
    }

    // Each builder yields an independent graph, so two built components hold two separate sets of
    // scoped instances.
    public static AppComponent.Builder builder() {
        return new Builder();
    }

    // Order matters for providers built with new: a factory such as ConnectionFacadeProvider
    // receives whatever provider objects are in the fields at the moment it is constructed, so
    // each field it takes must be assigned on an earlier line. Moving the
    // configurationManagerProvider line below the connectionFacadeProvider line would hand that
    // factory null. Lambdas such as the DefaultCalleeUseCase one read the fields only when get
    // runs, after initialize has finished, so their position is free.
    private void initialize() {
        // Needs no scoping, since it returns the same Application on every get.
        contextProvider = () -> application;

        // A constructor reference used as the factory: the ConfigurationManager is built on the
        // first get, not on this line.
        configurationManagerProvider = singleton(ConfigurationManager::new);
        // The holder's shared factory is wrapped so that this component caches its result, even if
        // the factory itself would build a new object on each call.
        tunableConfigProvider = singleton(TunableConfigProvider.InstanceHolder.INSTANCE);
        // Takes the two providers assigned on the lines above; the facade itself is built lazily
        // on its first get.
        connectionFacadeProvider = singleton(new ConnectionFacadeProvider(configurationManagerProvider, tunableConfigProvider));
        // Depends only on the configuration manager; ActivationViewModel, PttActivityViewModel and
        // CallReceiverResolver take the result.
        configurationUpdaterProvider = singleton(new ConfigurationUpdaterProvider(configurationManagerProvider));
        // One dispatcher provider for the whole graph; message, image, PTT button and tab code all
        // receive it.
        dispatcherProvider = singleton(DefaultDispatcherProvider::new);

        contactListUseCaseProvider = singleton(ContactListUseCaseProvider.SingletonHolder.instance);
        listenerUseCaseProvider = singleton(ListenerUseCase::new);
        groupDndUseCaseProvider = singleton(GroupDndUseCase::new);
        noOpUseCaseProvider = singleton(NoOpUseCase::new);
        noOpValueProvider = singleton(NoOpProvider.SingletonHolder.INSTANCE);
        noOpHolderProvider = singleton(NoOpHolder::new);
        messageUseCaseProvider = singleton(MessageUseCase::new);
        // The ValueChannel binding is a ConvThreadUseCase built with no arguments; the message
        // repo, in-call, compose and message adapter code all receive this one instance.
        valueChannelProvider = singleton(ConvThreadUseCase::new);
        talkBurstRecorderProvider = singleton(TalkBurstRecorderProvider.SingletonHolder.INSTANCE);
        // A lambda rather than a factory class: it calls get on its three collaborators only when
        // the use case is first needed, building any of them that does not exist yet.
        defaultCalleeUseCaseProvider = singleton(() -> new DefaultCalleeUseCase(
                connectionFacadeProvider.get(), contactListUseCaseProvider.get(), groupDndUseCaseProvider.get()));
        // Takes the use case provider set just above, and is in turn taken by the call
        // originators, presenters and many ViewModel factories below, so it must stay ahead of
        // them.
        defaultCalleeControllerProvider = singleton(new DefaultCalleeControllerProvider(defaultCalleeUseCaseProvider));
        dialogFactoryProvider = singleton(DialogFactoryProvider.SingletonHolder.INSTANCE);
        // Its five arguments are fetched at the first get, in this order: context, dialog factory,
        // facade, group use case, contact use case; each is created then if it does not exist yet.
        dialogUseCaseProvider = singleton(() -> new DialogUseCase(contextProvider.get(), dialogFactoryProvider.get(),
                connectionFacadeProvider.get(), groupDndUseCaseProvider.get(), contactListUseCaseProvider.get()));
        groupMemberActionsProvider = singleton(GroupMemberActionsFactory.Holder.INSTANCE);
        // Depends only on the contact list use case; the conversation and message compose
        // ViewModels take it.
        contactResolverProvider = singleton(new ContactResolverProvider(contactListUseCaseProvider));
        audioPathControllerProvider = singleton(AudioPathControllerFactory.Holder.INSTANCE);

        // The widest set among the singletons, ten providers, all assigned above; the call
        // originators, observers, map controller and many ViewModels depend on it, so it must stay
        // ahead of them.
        channelListUseCaseProvider = singleton(new ChannelListUseCaseProvider(contextProvider, connectionFacadeProvider,
                listenerUseCaseProvider, contactListUseCaseProvider, groupDndUseCaseProvider,
                defaultCalleeControllerProvider, messageUseCaseProvider, configurationManagerProvider,
                tunableConfigProvider, noOpUseCaseProvider));
        groupFilterProvider = singleton(new GroupFilterProvider(tunableConfigProvider));
        // The call originators take the same six providers in the same order: facade, default
        // callee use case and controller, contacts, channels and group use case.
        originateChannelCallProvider = singleton(new OriginateChannelCallFactory(connectionFacadeProvider,
                defaultCalleeUseCaseProvider, defaultCalleeControllerProvider, contactListUseCaseProvider,
                channelListUseCaseProvider, groupDndUseCaseProvider));
        originateDefaultCalleeCallProvider = singleton(new OriginateDefaultCalleeFactory(connectionFacadeProvider,
                defaultCalleeUseCaseProvider, defaultCalleeControllerProvider, contactListUseCaseProvider,
                channelListUseCaseProvider, groupDndUseCaseProvider));
        contactCallInitiatorProvider = singleton(new OriginateFallbackCallFactory(connectionFacadeProvider,
                defaultCalleeUseCaseProvider, defaultCalleeControllerProvider, contactListUseCaseProvider,
                channelListUseCaseProvider, groupDndUseCaseProvider));
        originateGroupCallProvider = singleton(new OriginateGroupCallFactory(connectionFacadeProvider,
                defaultCalleeUseCaseProvider, defaultCalleeControllerProvider, contactListUseCaseProvider,
                channelListUseCaseProvider, groupDndUseCaseProvider));
        // Also takes the group and channel call providers, which is why it comes after the
        // OriginateGroupCall and OriginateChannelCall lines.
        originateGroupMemberCallProvider = singleton(new OriginateGroupMemberCallFactory(connectionFacadeProvider,
                originateGroupCallProvider, originateChannelCallProvider, connectionFacadeProvider,
                defaultCalleeUseCaseProvider, defaultCalleeControllerProvider, contactListUseCaseProvider,
                channelListUseCaseProvider, groupDndUseCaseProvider));
        callEventSourceProvider = singleton(new OriginateListCallFactory(connectionFacadeProvider,
                defaultCalleeUseCaseProvider, defaultCalleeControllerProvider, contactListUseCaseProvider,
                channelListUseCaseProvider, groupDndUseCaseProvider));
        // Takes the group use case provider ahead of the usual six; PttButtonUseCaseFactory later
        // receives this originator.
        originateRecentCallProvider = singleton(new OriginateRecentCallFactory(groupDndUseCaseProvider,
                connectionFacadeProvider, defaultCalleeUseCaseProvider, defaultCalleeControllerProvider,
                contactListUseCaseProvider, channelListUseCaseProvider, groupDndUseCaseProvider));
        // The three observers here feed ChannelListenerRegistrarProvider, so they must be assigned
        // before it.
        channelCallManagerObserverProvider = singleton(new ChannelCallManagerObserverFactory(channelListUseCaseProvider,
                connectionFacadeProvider));
        pttCallPolicyProvider = singleton(new PttCallPolicyFactory(connectionFacadeProvider, channelListUseCaseProvider,
                originateChannelCallProvider));
        uiChannelSelectorObserverProvider = singleton(new UiChannelSelectorObserverFactory(channelListUseCaseProvider));
        // Its only consumer here is PttApp's channelCoreUseCase, so injecting PttApp is where the
        // first get happens.
        channelListenerRegistrarProvider = singleton(new ChannelListenerRegistrarProvider(listenerUseCaseProvider,
                channelCallManagerObserverProvider, pttCallPolicyProvider, uiChannelSelectorObserverProvider));

        // Takes the dialog factory, so it comes after that binding; PttActivity and every fragment
        // using injectBaseFragment share it.
        permissionFactoryProvider = singleton(new PermissionFactoryProvider(connectionFacadeProvider, dialogFactoryProvider));
        androidFeatureManagerProvider = singleton(new AndroidFeatureManagerProvider(connectionFacadeProvider));
        appViewStateManagerProvider = singleton(AppViewStateManagerFactory.InstanceHolder.INSTANCE);
        newMessageIconManagerProvider = singleton(NewMessageIconManagerFactory.InstanceHolder.instance);
        // Depends on the icon manager assigned just above; the view-pager manager and the
        // PttActivity ViewModel take this controller in turn.
        newMessageIconControllerProvider = singleton(new NewMessageIconControllerFactory(connectionFacadeProvider,
                listenerUseCaseProvider, newMessageIconManagerProvider));
        // Needs the controller above; the call navigator, the swipe callbacks and the tab
        // ViewModel all take this manager, so it must stay ahead of them.
        viewPagerManagerProvider = singleton(new ViewPagerManagerFactory(contextProvider, connectionFacadeProvider,
                defaultCalleeControllerProvider, newMessageIconControllerProvider));
        // Built from the view-pager manager; TabFragment, GroupMembersFragment,
        // InCallScreenFragment and the group swipe callback share it.
        callNavigatorProvider = singleton(new CallNavigatorFactory(connectionFacadeProvider, defaultCalleeControllerProvider,
                viewPagerManagerProvider));
        orientationControllerProvider = singleton(new OrientationControllerFactory(connectionFacadeProvider,
                tunableConfigProvider));
        pttButtonStatesProvider = singleton(PttButtonStatesFactory.SingletonHolder.INSTANCE);
        // Ten providers, ending with originateRecentCallProvider, so the call section must stay
        // above; TabFragment, InCallScreenFragment and two ViewModel factories share the result.
        pttButtonUseCaseProvider = singleton(new PttButtonUseCaseFactory(defaultCalleeControllerProvider,
                defaultCalleeUseCaseProvider, connectionFacadeProvider, channelListUseCaseProvider,
                configurationManagerProvider, pttButtonStatesProvider, dispatcherProvider, listenerUseCaseProvider,
                appViewStateManagerProvider, originateRecentCallProvider));

        messageListenerAdapterProvider = singleton(MessageListenerAdapterProvider.InstanceHolder.instance);
        // Takes the listener adapter set just above together with the message, dispatcher, value
        // channel and tunable providers; only MessageComposeViewModelFactory receives it.
        messageRepoProvider = singleton(new MessageRepoProvider(messageListenerAdapterProvider, messageUseCaseProvider,
                dispatcherProvider, valueChannelProvider, tunableConfigProvider));
        // Takes the Application and the dispatcher; only the message compose ViewModel receives
        // it.
        sendImageHelperProvider = singleton(new SendImageHelperFactory(contextProvider, dispatcherProvider));

        // The map chain builds bottom up: the expiry timer and the call controller feed
        // MapUseCaseProvider, that feeds the holder, and the MapSupportFacade lambda wraps the
        // holder.
        expiryTimerProvider = singleton(ExpiryTimerProvider.Holder.instance);
        mapCallControllerProvider = singleton(new MapCallControllerProvider(channelListUseCaseProvider,
                connectionFacadeProvider));
        mapUseCaseProvider = singleton(new MapUseCaseProvider(expiryTimerProvider, mapCallControllerProvider,
                connectionFacadeProvider));
        mapUseCaseHolderProvider = singleton(new MapUseCaseHolderProvider(mapUseCaseProvider));
        // A lambda, so its line could move, but the singleton wrapper still keeps one facade for
        // UseCaseViewModel.
        mapSupportFacadeProvider = singleton(() -> new MapSupportFacade(mapUseCaseHolderProvider.get()));
        locationUseCaseProvider = singleton(new LocationUseCaseProvider(connectionFacadeProvider));
        trackingUseCaseProvider = singleton(new TrackingUseCaseProvider(connectionFacadeProvider));
        // Takes the Application as its context; the map ViewModel is its only consumer here.
        mapStateStoreProvider = singleton(new MapStateStoreProvider(contextProvider));
        locationHolderProvider = singleton(LocationHolderProvider.Holder.instance);

        // From here on providers are not passed to singleton, so each get returns whatever the
        // factory gives, with nothing cached by this component.
        intentHandlerProvider = IntentHandlerFactory.Holder.INSTANCE;
        // Unscoped; each PttActivity injection asks it again for its widgetHelper.
        audioPathModeResolverProvider = new AudioPathModeResolverFactory(contextProvider, connectionFacadeProvider);
        // A constructor reference without scoping, so each PttActivity injection builds a new
        // OrientationMonitor.
        orientationMonitorProvider = OrientationMonitor::new;
        tabFragmentControllerProvider = new TabViewModelProvider(connectionFacadeProvider, listenerUseCaseProvider,
                tunableConfigProvider);
        // Unscoped; GroupListViewModelFactory receives the provider itself, so that factory
        // decides when to call get.
        groupSearchStateProvider = GroupSearchState::new;
        // Bound under the PermissionChecker type from TimeFormatterProvider;
        // MessageComposeFragment's dateFor and each MessageListAdapter take one.
        permissionCheckerProvider = new TimeFormatterProvider(contextProvider);
        // Unscoped; GroupListFragment, GroupMembersFragment and GroupMembersViewModel each ask it
        // when they are injected or built.
        groupIconProvider = new GroupIconProviderFactory(contextProvider, groupDndUseCaseProvider, connectionFacadeProvider);
        commonUscHolderProvider = new CommonUscHolderProvider(connectionFacadeProvider);
        groupEntryHolderProvider = new GroupEntryHolderFactory(connectionFacadeProvider);
        // Takes the dialog use case provider, so it must come after that binding;
        // ChannelListFragment's menuHandler comes from here.
        channelDialogPresenterProvider = new ChannelDialogPresenterFactory(connectionFacadeProvider, dialogUseCaseProvider);
        // Six providers, all singletons, so each presenter it returns shares its collaborators
        // with the rest of the app; ContactListFragment's menuHandler comes from here.
        contactListPresenterProvider = new ContactListPresenterFactory(connectionFacadeProvider, contactListUseCaseProvider,
                channelListUseCaseProvider, defaultCalleeUseCaseProvider, defaultCalleeControllerProvider,
                dialogUseCaseProvider);
        // A new presenter on each get, while its four collaborators are the shared singletons;
        // each GroupListFragment injection therefore gets its own.
        groupListPresenterProvider = () -> new GroupListPresenter(connectionFacadeProvider.get(),
                groupDndUseCaseProvider.get(), defaultCalleeUseCaseProvider.get(), dialogUseCaseProvider.get());
        // All eleven arguments come from scoped providers, so the resolver is new on each get yet
        // shares its collaborators; RecentsListFragment's menuHandler comes from here.
        callReceiverResolverProvider = () -> new CallReceiverResolver(groupDndUseCaseProvider.get(),
                connectionFacadeProvider.get(), noOpHolderProvider.get(), contactListUseCaseProvider.get(),
                defaultCalleeUseCaseProvider.get(), contactListUseCaseProvider.get(), talkBurstRecorderProvider.get(),
                groupDndUseCaseProvider.get(), defaultCalleeControllerProvider.get(), configurationUpdaterProvider.get(),
                dialogUseCaseProvider.get());
        // Unscoped, so a MessagesListFragment injection builds two presenters: one inside its
        // MessageListAdapter and one for its menuHandler field.
        messageContextMenuPresenterProvider = MessageContextMenuPresenter::new;
        // Each get makes a new adapter along with a new PermissionChecker and context menu
        // presenter for it; its other five arguments are shared singletons.
        messageListAdapterProvider = () -> new MessageListAdapter(connectionFacadeProvider.get(),
                permissionCheckerProvider.get(), messageContextMenuPresenterProvider.get(), contextProvider.get(),
                valueChannelProvider.get(), groupDndUseCaseProvider.get(), contactListUseCaseProvider.get());
        // The swipe callbacks take viewPagerManagerProvider, so they must come after the managers
        // section.
        channelSwipeCallbackProvider = new ChannelSwipeCallbackFactory(viewPagerManagerProvider, connectionFacadeProvider);
        groupSwipeCallbackProvider = new GroupSwipeCallbackFactory(viewPagerManagerProvider, callNavigatorProvider,
                connectionFacadeProvider);
        // GroupMembersFragment's swipeCallBack comes from here, asked anew on each injection.
        groupMemberSwipeCallbackProvider = new GroupMemberSwipeCallbackFactory(viewPagerManagerProvider,
                connectionFacadeProvider);
        optionsMenuStoreProvider = new OptionsMenuStoreProvider(contextProvider, connectionFacadeProvider);

        // Built last because both maps construct factories from the provider fields, which must
        // all be assigned by now; built any earlier, they would capture nulls.
        viewModelProviders = viewModelProviders();
        androidInjectorFactories = androidInjectorFactories();
    }

    /** Every ViewModel the screens ask MapViewModelFactory for, keyed by its class. */
    private Map<Class<? extends ViewModel>, Provider<ViewModel>> viewModelProviders() {
        // LinkedHashMap keeps the order of the puts; the map is wrapped as unmodifiable at the
        // end, so no ViewModel can be added later.
        Map<Class<? extends ViewModel>, Provider<ViewModel>> map = new LinkedHashMap<>();
        map.put(ActivationViewModel.class, new ActivationViewModelProvider(connectionFacadeProvider,
                configurationUpdaterProvider));
        // AddContactGroupViewModel is bound from ContactListViewModelFactory, while
        // ContactListViewModel itself uses ContactListViewModelFactory2 further down.
        map.put(AddContactGroupViewModel.class, new ContactListViewModelFactory(noOpUseCaseProvider,
                groupMemberActionsProvider, contactListUseCaseProvider));
        map.put(AudioPathViewModel.class, new AudioPathViewModelFactory(audioPathControllerProvider));
        // AutoCallViewModel needs only the listener use case.
        map.put(AutoCallViewModel.class, new ListenerProvider(listenerUseCaseProvider));
        // One of each model that screens on and over the tabs share (each takes the service's
        // callbacks for the one created last): the tab model the main screen shows, the contact
        // list and the list manager the group screens read, the playback the recents list loads.
        map.put(CallPlaybackViewModel.class, singleton(new CallPlaybackViewModelFactory(talkBurstRecorderProvider)));
        map.put(ConversationUiViewModel.class, new ConversationUiViewModelFactory(connectionFacadeProvider,
                groupDndUseCaseProvider, contactListUseCaseProvider, contactResolverProvider));
        // Seven providers, including the call navigator, so the managers section has to be
        // assigned before this map is built.
        map.put(InCallViewModel.class, new InCallViewModelProvider(listenerUseCaseProvider, valueChannelProvider,
                messageUseCaseProvider, connectionFacadeProvider, defaultCalleeControllerProvider,
                channelListUseCaseProvider, callNavigatorProvider));
        map.put(InCallViewModel2.class, new ContactPttViewModelFactory(listenerUseCaseProvider, connectionFacadeProvider,
                contactListUseCaseProvider, defaultCalleeControllerProvider, pttButtonUseCaseProvider));
        // Scoped like the playback model, so every owner that asks for a ListManagerViewModel gets
        // the same instance.
        map.put(ListManagerViewModel.class, singleton(new ListManagerViewModelFactory(noOpUseCaseProvider)));
        map.put(MessageViewModel.class, new MessageViewModelFactory(connectionFacadeProvider));
        // Not wrapped in singleton here, so whatever the holder's factory returns is used on each
        // request.
        map.put(SharedFragmentViewModel.class, SharedFragmentViewModelFactory.Holder.INSTANCE);
        map.put(SharedMessageViewModel.class, new SharedMessageViewModelFactory(defaultCalleeUseCaseProvider,
                channelListUseCaseProvider, valueChannelProvider));
        // The only consumer of the map support facade.
        map.put(UseCaseViewModel.class, new UseCaseViewModelFactory(mapSupportFacadeProvider));
        map.put(GroupMembersViewModel.class, new ServiceViewModelProvider(groupMemberActionsProvider,
                defaultCalleeControllerProvider, groupIconProvider, connectionFacadeProvider));
        // Takes every call originator and nineteen providers in all; any new originator has to be
        // assigned in initialize before this map is built.
        map.put(CallViewModel.class, new CallViewModelFactory(contactCallInitiatorProvider, originateChannelCallProvider,
                originateGroupCallProvider, originateGroupMemberCallProvider, originateRecentCallProvider,
                originateDefaultCalleeCallProvider, groupDndUseCaseProvider, pttButtonUseCaseProvider,
                configurationManagerProvider, callEventSourceProvider, defaultCalleeControllerProvider,
                defaultCalleeUseCaseProvider, channelListUseCaseProvider, listenerUseCaseProvider,
                connectionFacadeProvider, contactListUseCaseProvider, dialogFactoryProvider, pttButtonStatesProvider,
                appViewStateManagerProvider));
        map.put(CallWidgetViewModel.class, new CallWidgetViewModelFactory(contextProvider, connectionFacadeProvider,
                defaultCalleeControllerProvider, channelListUseCaseProvider, configurationManagerProvider,
                dialogFactoryProvider));
        map.put(ChannelListViewModel.class, new ChannelListViewModelFactory(contextProvider, channelListUseCaseProvider,
                connectionFacadeProvider, groupDndUseCaseProvider, messageUseCaseProvider, groupFilterProvider,
                channelCallManagerObserverProvider, uiChannelSelectorObserverProvider));
        // Scoped, so the contact list screens and every other owner share one
        // ContactListViewModel.
        map.put(ContactListViewModel.class, singleton(new ContactListViewModelFactory2(contactListUseCaseProvider,
                channelListUseCaseProvider, connectionFacadeProvider)));
        // Receives the unscoped GroupSearchState provider together with four singletons.
        map.put(GroupListViewModel.class, new GroupListViewModelFactory(groupDndUseCaseProvider, connectionFacadeProvider,
                defaultCalleeUseCaseProvider, originateGroupCallProvider, groupSearchStateProvider));
        map.put(InitViewModel.class, new InitViewModelProvider(connectionFacadeProvider));
        // Eight providers, including the message repo and image helper, which no other ViewModel
        // here takes.
        map.put(MessageComposeViewModel.class, new MessageComposeViewModelFactory(connectionFacadeProvider,
                dispatcherProvider, messageUseCaseProvider, contactResolverProvider, valueChannelProvider,
                messageRepoProvider, sendImageHelperProvider, tunableConfigProvider));
        map.put(MessageListViewModel.class, new MessageListViewModelFactory(messageUseCaseProvider, dispatcherProvider,
                connectionFacadeProvider));
        map.put(PttActivityViewModel.class, new PttActivityViewModelFactory(listenerUseCaseProvider,
                defaultCalleeUseCaseProvider, connectionFacadeProvider, configurationUpdaterProvider,
                uiChannelSelectorObserverProvider, newMessageIconControllerProvider));
        map.put(RecentsListViewModel.class, new RecentsListViewModelFactory(contextProvider, connectionFacadeProvider,
                defaultCalleeUseCaseProvider, contactListUseCaseProvider, groupDndUseCaseProvider, dialogFactoryProvider));
        // Scoped, so the tab screen and any screen over it share one TabViewModel; it also takes
        // the unscoped tab controller provider.
        map.put(TabViewModel.class, singleton(new TabViewModelFactory(viewPagerManagerProvider, tabFragmentControllerProvider,
                connectionFacadeProvider, messageUseCaseProvider, dispatcherProvider, newMessageIconManagerProvider)));
        // Fully qualified because the imported simple name MapViewModelFactory refers to the class
        // in app.di.component that viewModelFactory uses.
        map.put(MapViewModel.class, new app.map.model.MapViewModelFactory(locationUseCaseProvider, mapUseCaseProvider,
                mapStateStoreProvider, connectionFacadeProvider, groupDndUseCaseProvider, groupMemberActionsProvider));
        // MapViewModel2 is bound from MapButtonsFactory and needs only the map use case.
        map.put(MapViewModel2.class, new MapButtonsFactory(mapUseCaseProvider));
        map.put(ContactsViewModel.class, new ContactsViewModelFactory(defaultCalleeControllerProvider,
                connectionFacadeProvider, contactListUseCaseProvider, dialogFactoryProvider));
        // Read-only from here on; a later put would throw UnsupportedOperationException.
        return Collections.unmodifiableMap(map);
    }

    /**
     * The injectable classes, each under its exact runtime class as DispatchingAndroidInjector looks
     * them up, with the members-injector of that class.
     */
    private Map<Class<?>, Provider<AndroidInjector.Factory<?>>> androidInjectorFactories() {
        // Keys must be the concrete classes: a subclass of a listed fragment has no entry of its
        // own. Many entries share injectBaseFragment and so receive only the base fields.
        Map<Class<?>, Provider<AndroidInjector.Factory<?>>> map = new LinkedHashMap<>();
        // The only activity in the map; it gets the InjectableActivity fields plus its own.
        map.put(PttActivity.class, injectorFactory(this::injectPttActivity));

        // These fragments need nothing beyond the base fields.
        map.put(SplashFragment.class, injectorFactory(this::injectBaseFragment));
        map.put(ConsentFragment.class, injectorFactory(this::injectBaseFragment));
        map.put(OauthFragment.class, injectorFactory(this::injectOauthFragment));
        map.put(ActivationFragment.class, injectorFactory(this::injectBaseFragment));
        map.put(TabFragment.class, injectorFactory(this::injectTabFragment));
        map.put(ContactListFragment.class, injectorFactory(this::injectContactListFragment));
        map.put(ChannelListFragment.class, injectorFactory(this::injectChannelListFragment));
        map.put(MessagesListFragment.class, injectorFactory(this::injectMessagesListFragment));
        map.put(RecentsListFragment.class, injectorFactory(this::injectRecentsListFragment));
        map.put(MapFragment.class, injectorFactory(this::injectMapFragment));
        map.put(MapButtonsFragment.class, injectorFactory(this::injectBaseFragment));
        map.put(MapContextsFragment.class, injectorFactory(this::injectBaseFragment));
        map.put(MapConfigurationFragment.class, injectorFactory(this::injectBaseFragment));
        map.put(GroupListFragment.class, injectorFactory(this::injectGroupListFragment));
        map.put(GroupMembersFragment.class, injectorFactory(this::injectGroupMembersFragment));
        map.put(InCallScreenFragment.class, injectorFactory(this::injectInCallScreenFragment));
        map.put(AddContactToGroupFragment.class, injectorFactory(this::injectAddContactToGroupFragment));
        map.put(CreateGroupFragment.class, injectorFactory(this::injectCreateGroupFragment));
        map.put(PlayBackFragment.class, injectorFactory(this::injectBaseFragment));
        map.put(MessageComposeFragment.class, injectorFactory(this::injectMessageComposeFragment));
        map.put(ViewImageFragment.class, injectorFactory(this::injectViewImageFragment));
        map.put(AboutFragment.class, injectorFactory(this::injectAboutFragment));
        map.put(LegalNoticesFragment.class, injectorFactory(this::injectBaseFragment));
        map.put(ActFragment.class, injectorFactory(this::injectBaseFragment));
        map.put(EmailSupportFragment.class, injectorFactory(this::injectBaseFragment));
        map.put(PTTButtonSettingFragment.class, injectorFactory(this::injectPTTButtonSettingFragment));
        map.put(CallWidgetFragment.class, injectorFactory(this::injectBaseFragment));
        map.put(AudioPathWidgetFragment.class, injectorFactory(this::injectBaseFragment));
        // ImagePickerFragment is a bottom sheet, so it receives only the injector and the
        // tunables.
        map.put(ImagePickerFragment.class, injectorFactory(this::injectESChatBottomSheetFragment));
        // SettingsFragment has its own method, which does not go through injectBaseFragment.
        map.put(SettingsFragment.class, injectorFactory(this::injectSettingsFragment));
        return Collections.unmodifiableMap(map);
    }

    // The returned provider always hands back the same factory, and that factory always returns
    // the same members-injector for whatever instance it is given; one is built per entry when the
    // map is made.
    private static <T> Provider<AndroidInjector.Factory<?>> injectorFactory(AndroidInjector<T> membersInjector) {
        AndroidInjector.Factory<T> factory = instance -> {
            // A null instance fails here with NullPointerException before any field is set.
            Objects.requireNonNull(instance);
            return membersInjector;
        };
        return () -> factory;
    }

    /** A scoped binding: the factory runs once, and every later get returns its first value. */
    private static <T> Provider<T> singleton(Provider<?> factory) {
        // The cast is unchecked: a factory that returns the wrong type passes here and fails with
        // ClassCastException where the result is first used as T.
        di.provider.api.Provider<T> unscoped = () -> (T) factory.get();
        di.provider.api.Provider<T> scoped = DoubleCheck.wrap(unscoped);
        // Adapts the scoped provider back to javax.inject.Provider through a method reference.
        return scoped::get;
    }

    // Builds a new dispatcher on each call, so PttApp, the activity and every injected fragment
    // each hold their own, all over the same class-keyed map and an empty string-keyed map.
    private DispatchingAndroidInjector<Object> dispatchingAndroidInjector() {
        return DispatchingAndroidInjector_Factory.newInstance(androidInjectorFactories,
                Collections.<String, Provider<AndroidInjector.Factory<?>>>emptyMap());
    }

    // A new factory on each call over the shared map; ViewImageFragment ends up holding two, one
    // from injectBaseFragment and one in eschatFactory.
    private ViewModelProvider.Factory viewModelFactory() {
        return new MapViewModelFactory(viewModelProviders);
    }

    // The only entry point called from outside; the activity and fragments are reached through the
    // dispatcher that this method stores on the app.
    @Override
    public void inject(PttApp app) {
        injectPttApp(app);
    }

    // These gets build the facade, the configuration manager and the channel listener registrar
    // singletons if nothing has asked for them yet.
    private void injectPttApp(PttApp instance) {
        instance.common = connectionFacadeProvider.get();
        instance.configurationManager = configurationManagerProvider.get();
        instance.channelCoreUseCase = channelListenerRegistrarProvider.get();
        instance.dispatchingAndroidInjector = dispatchingAndroidInjector();
    }

    // The part every InjectableActivity shares: a dispatcher for its fragments and a ViewModel
    // factory.
    private void injectInjectableActivity(InjectableActivity instance) {
        instance.androidInjector = dispatchingAndroidInjector();
        instance.viewModelFactory = viewModelFactory();
    }

    // Sets the InjectableActivity fields first, then its own; intentProcessor, widgetHelper and
    // orientationMonitor come from unscoped providers, while the rest are shared singletons.
    private void injectPttActivity(PttActivity instance) {
        injectInjectableActivity(instance);
        instance.configManager = configurationManagerProvider.get();
        instance.dialogFactory = dialogFactoryProvider.get();
        instance.permissionFactory = permissionFactoryProvider.get();
        instance.androidFeatureManager = androidFeatureManagerProvider.get();
        instance.uiTunables = tunableConfigProvider.get();
        instance.intentProcessor = intentHandlerProvider.get();
        instance.commonUseCase = connectionFacadeProvider.get();
        instance.contactListUseCase = contactListUseCaseProvider.get();
        instance.groupListUseCase = groupDndUseCaseProvider.get();
        instance.messageUseCase = messageUseCaseProvider.get();
        instance.callManager = defaultCalleeControllerProvider.get();
        instance.dialogUseCase = dialogUseCaseProvider.get();
        instance.appOrienMng = orientationControllerProvider.get();
        instance.widgetHelper = audioPathModeResolverProvider.get();
        instance.dispatcher = dispatcherProvider.get();
        instance.channelListUseCase = channelListUseCaseProvider.get();
        instance.orientationMonitor = orientationMonitorProvider.get();
        instance.viewPagerManager = viewPagerManagerProvider.get();
        instance.viewStateManager = appViewStateManagerProvider.get();
    }

    // The common part for the dagger fragment base: a dispatcher for child fragments and the
    // tunables.
    private void injectESChatDaggerFragment(ESChatDaggerFragment instance) {
        instance.dispatchingAndroidInjector = dispatchingAndroidInjector();
        instance.uiTunables = tunableConfigProvider.get();
    }

    // The same two fields as the dagger fragment base, kept as a separate method because the
    // bottom sheet has a different base class.
    private void injectESChatBottomSheetFragment(ESChatBottomSheetFragment instance) {
        instance.dispatchingAndroidInjector = dispatchingAndroidInjector();
        instance.uiTunables = tunableConfigProvider.get();
    }

    // Calling injectESChatDaggerFragment with this instance compiles only because BaseFragment
    // extends ESChatDaggerFragment; the injector and tunables are set before the base fields.
    private void injectBaseFragment(BaseFragment instance) {
        injectESChatDaggerFragment(instance);
        instance.permissionFactory = permissionFactoryProvider.get();
        instance.dialogFactory = dialogFactoryProvider.get();
        instance.eschatViewModelFactory = viewModelFactory();
        instance.viewStateManager = appViewStateManagerProvider.get();
    }

    // Adds only the scoped NoOpValue as useCase.
    private void injectOauthFragment(OauthFragment instance) {
        injectBaseFragment(instance);
        instance.useCase = noOpValueProvider.get();
    }

    // Adds the view-pager manager, call navigator and PTT button use case, all shared singletons.
    private void injectTabFragment(TabFragment instance) {
        injectBaseFragment(instance);
        instance.vpm = viewPagerManagerProvider.get();
        instance.cwTabNavIn = callNavigatorProvider.get();
        instance.pttButtonUseCase = pttButtonUseCaseProvider.get();
    }

    // menuHandler comes from the unscoped contact list presenter provider; the other two fields
    // are shared.
    private void injectContactListFragment(ContactListFragment instance) {
        injectBaseFragment(instance);
        instance.commonUseCase = connectionFacadeProvider.get();
        instance.menuHandler = contactListPresenterProvider.get();
        instance.defaultCalleeUsc = defaultCalleeUseCaseProvider.get();
    }

    // swipeCallBack and menuHandler come from unscoped providers; the listener, facade and contact
    // use cases are shared.
    private void injectChannelListFragment(ChannelListFragment instance) {
        injectBaseFragment(instance);
        instance.listenerUseCase = listenerUseCaseProvider.get();
        instance.common = connectionFacadeProvider.get();
        instance.swipeCallBack = channelSwipeCallbackProvider.get();
        instance.menuHandler = channelDialogPresenterProvider.get();
        instance.contactUsecase = contactListUseCaseProvider.get();
    }

    // The adapter and the menuHandler each carry their own context menu presenter; the icon
    // manager, listener use case and dispatcher are shared.
    private void injectMessagesListFragment(MessagesListFragment instance) {
        injectBaseFragment(instance);
        instance.messageListAdapter = messageListAdapterProvider.get();
        instance.newMessageIconManager = newMessageIconManagerProvider.get();
        instance.menuHandler = messageContextMenuPresenterProvider.get();
        instance.listenerUseCase = listenerUseCaseProvider.get();
        instance.dispatcher = dispatcherProvider.get();
    }

    // menuHandler is a resolver from an unscoped provider; the two use cases are shared.
    private void injectRecentsListFragment(RecentsListFragment instance) {
        injectBaseFragment(instance);
        instance.groupListUseCase = groupDndUseCaseProvider.get();
        instance.contactListUseCase = contactListUseCaseProvider.get();
        instance.menuHandler = callReceiverResolverProvider.get();
    }

    // Both map fields are scoped singletons that the map ViewModels and other map code share.
    private void injectMapFragment(MapFragment instance) {
        injectBaseFragment(instance);
        instance.mapLocationSource = locationHolderProvider.get();
        instance.trackingUseCase = trackingUseCaseProvider.get();
    }

    // menuHandler, swipeCallBack and grpMemberUtil come from unscoped providers, so each injection
    // asks them again.
    private void injectGroupListFragment(GroupListFragment instance) {
        injectBaseFragment(instance);
        instance.menuHandler = groupListPresenterProvider.get();
        instance.swipeCallBack = groupSwipeCallbackProvider.get();
        instance.defaultCalleeUsc = defaultCalleeUseCaseProvider.get();
        instance.grpMemberUtil = groupIconProvider.get();
    }

    // Eleven fields; optionsMenu, menuHandler, swipeCallBack and grpMemberUtil come from unscoped
    // providers, and the rest are shared singletons.
    private void injectGroupMembersFragment(GroupMembersFragment instance) {
        injectBaseFragment(instance);
        instance.swipeCallBack = groupMemberSwipeCallbackProvider.get();
        instance.channelUse = channelListUseCaseProvider.get();
        instance.commonUsc = connectionFacadeProvider.get();
        instance.optionsMenu = commonUscHolderProvider.get();
        instance.memberUsc = groupMemberActionsProvider.get();
        instance.grpListUsc = groupDndUseCaseProvider.get();
        instance.listenerUseCase = listenerUseCaseProvider.get();
        instance.vpm = viewPagerManagerProvider.get();
        instance.menuHandler = groupEntryHolderProvider.get();
        instance.inCallScreenNav = callNavigatorProvider.get();
        instance.grpMemberUtil = groupIconProvider.get();
    }

    // Six shared singletons on top of the base fields, the same call navigator and PTT button use
    // case as TabFragment.
    private void injectInCallScreenFragment(InCallScreenFragment instance) {
        injectBaseFragment(instance);
        instance.listenerUsc = listenerUseCaseProvider.get();
        instance.inCallScreenNav = callNavigatorProvider.get();
        instance.viewPagerManager = viewPagerManagerProvider.get();
        instance.pttButtonUseCase = pttButtonUseCaseProvider.get();
        instance.commonUseCase = connectionFacadeProvider.get();
        instance.uiTunable = tunableConfigProvider.get();
    }

    // Adds only the shared listener use case.
    private void injectAddContactToGroupFragment(AddContactToGroupFragment instance) {
        injectBaseFragment(instance);
        instance.listenerUseCase = listenerUseCaseProvider.get();
    }

    // Adds only the shared group use case.
    private void injectCreateGroupFragment(CreateGroupFragment instance) {
        injectBaseFragment(instance);
        instance.groupListUseCase = groupDndUseCaseProvider.get();
    }

    // dateFor comes from an unscoped provider; the message, listener, facade, value channel and
    // listener adapter fields are shared.
    private void injectMessageComposeFragment(MessageComposeFragment instance) {
        injectBaseFragment(instance);
        instance.dateFor = permissionCheckerProvider.get();
        instance.messUsc = messageUseCaseProvider.get();
        instance.listenerUseCase = listenerUseCaseProvider.get();
        instance.commUsc = connectionFacadeProvider.get();
        instance.convThrdUsc = valueChannelProvider.get();
        instance.messServiceApi = messageListenerAdapterProvider.get();
    }

    // Gets a second ViewModel factory on top of the eschatViewModelFactory that injectBaseFragment
    // already set.
    private void injectViewImageFragment(ViewImageFragment instance) {
        injectBaseFragment(instance);
        instance.eschatFactory = viewModelFactory();
    }

    // Adds the shared configuration manager.
    private void injectAboutFragment(AboutFragment instance) {
        injectBaseFragment(instance);
        instance.configurationManager = configurationManagerProvider.get();
    }

    // Adds the shared configuration manager, as AboutFragment does.
    private void injectPTTButtonSettingFragment(PTTButtonSettingFragment instance) {
        injectBaseFragment(instance);
        instance.configurationManager = configurationManagerProvider.get();
    }

    // Sets its four fields itself, so it receives no permission factory, dialog factory or
    // view-state manager.
    private void injectSettingsFragment(SettingsFragment instance) {
        instance.configurationManager = configurationManagerProvider.get();
        instance.uiTunables = tunableConfigProvider.get();
        instance.dispatchingAndroidInjector = dispatchingAndroidInjector();
        instance.viewModelFactory = viewModelFactory();
    }

    // Holds the one required input until build is called.
    private static final class Builder implements AppComponent.Builder {
        private Application application;

        @Override
        public Builder application(Application application) {
            // A null argument throws NullPointerException here rather than at build.
            this.application = Objects.requireNonNull(application);
            return this;
        }

        @Override
        public AppComponent build() {
            // Reached only when application was never called on this builder.
            if (application == null) {
                throw new IllegalStateException(Application.class.getCanonicalName() + " must be set");
            }
            // Each build makes a new component with its own scoped instances.
            return new DaggerAppComponent(application);
        }
    }
}

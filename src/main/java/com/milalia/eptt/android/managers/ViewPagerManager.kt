/*
 * Keeps the view pager's fragments, tab icons and drawer menus and pushes them to a
 * NavigationListener. setupFragments is the main path: it clears and rebuilds the maps from
 * feature and configuration checks, compares the visible tab names with a cached list, and emits
 * drawer menus, a ViewPagerState and tab icons only on a change or the first time. Fragments and
 * tabPositions are keyed by fixed content slots (0 contacts, 1 channels or groups, 2 messages, 3
 * map, 4 recents or call, 5 call), while tabIcons is keyed by the on-screen tab index.
 * Configuration and feature callbacks, registered in init, rerun setupFragments; the companion and
 * icon methods patch single entries and re-emit. Every emission is skipped until vpmListener has
 * been assigned.
 */
package com.milalia.eptt.android.managers

import android.content.Context
import app.chat.swipe.ViewPagerState
import app.config.ConfigurationManager
import app.call.ConnectionFacade
import app.call.DefaultCalleeController
import app.drawer.dsl.DrawerMenuBuilder
import app.drawer.dsl.DrawerMenus
import app.drawer.dsl.DrawerTabMenuBuilder
import app.drawer.dsl.FeatureCheck
import app.drawer.dsl.FeatureSupport
import app.drawer.dsl.FeatureSupportListener
import app.drawer.dsl.FragmentItem
import app.drawer.dsl.NavigationListener
import app.drawer.dsl.NewMessageIconController
import app.drawer.dsl.SwapFragment
import app.drawer.dsl.TabItem
import app.drawer.dsl.TabLayoutState
import app.drawer.dsl.ViewUtils
import app.ui.status.PermissionMessages
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.android.fragment.ChannelListFragment
import com.milalia.eptt.android.fragment.ContactListFragment
import com.milalia.eptt.android.fragment.GroupListFragment
import com.milalia.eptt.android.fragment.GroupMembersFragment
import com.milalia.eptt.android.fragment.InCallScreenFragment
import com.milalia.eptt.android.fragment.MapFragment
import com.milalia.eptt.android.fragment.MessagesListFragment
import com.milalia.eptt.android.fragment.RecentsListFragment
import com.milalia.eptt.android.util.AppMode
import com.milalia.eptt.core.common.Configuration
import com.milalia.eptt.jcommon.Debugger
import kotlin.jvm.internal.Ref
import unnamed.DrawerMenuLambda

/**
 * Main ViewPager manager class. Keeps the view pager's fragments, tab icons and drawer menus
 * in sync with the user configuration and reports any changes to the [NavigationListener].
 */
class ViewPagerManager(
    private val ctx: Context,
    private val cuc: ConnectionFacade,
    private val callMng: DefaultCalleeController,
    featureMng: NewMessageIconController, ) :
    ConfigurationManager.ConfigListener, FeatureSupportListener {

    // storage for current app fragments
    @JvmField val fragments = mutableMapOf<Int, FragmentItem> ()

    // storage for all current tab icons to track / replace them on the fly
    private val tabIcons = mutableMapOf<Int, TabItem>()

    // track names of tabs that user actually sees!
    private var currentTabNames = mutableListOf<String>()

    // each time new values are received, we need to compare it with the cached values
    var cachedTabNames = mutableListOf<String>()

    // tab positions in the view pager differ from fragment positions,
    // they need to be saved separately
    private val tabPositions = mutableMapOf<Int, Int>()

    // default view setup per config
    private var defaultView = getTabPosition(0)

    /**
     * Resolved once at construction; cacheOrRemoveInCallScreen compares it against cachedTabNames,
     * so it must match the string setupFragments adds for the call tab.
     */
    val inCallScreenName = ctx.getString(R.string.in_call_screen)

    // tab type (channels or groups) shown at the channels position
    val tabTypes = mutableMapOf<Int, Int>()

    /**
     * Only key 2 is ever written, so containsValue on this map reads the current state of the
     * messages tab icon; it starts empty, meaning neither state is recorded yet.
     */
    private val messageIcons = mutableMapOf< Int, MessageIconMap> ()

    /**
     * Keyed by tab type, not by tab position: 0, 2, 3, 4, 6 and 7 match the types setupFragments
     * and the icon swaps pass in, 9 is the messages icon with its indicator and 5 the call icon.
     * getValue throws for any other key.
     */
    private val tabInfos = mapOf(
        // contacts
        0 to TabItem(R.drawable.contacts_tab_icon,
                getTabName(R.string.contacts_tab),
                ctx.getString(R.string.appium_contactsTab)),

        // channels
        6 to TabItem(R.drawable.channels_tab_icon,
                getTabName(R.string.channels_tab),
                ctx.getString(R.string.appium_channelsTab)
        ),

        // messaging
        2 to TabItem(R.drawable.messages_tab_icon,
                getTabName(R.string.messages_tab),
                ctx.getString(R.string.appium_messagingTab)
        ),

        // maps
        3 to TabItem(R.drawable.map_tab_icon,
                getTabName(R.string.map_tab), ctx.getString(R.string.appium_mapsTab)
        ),

        // recents
        4 to TabItem(R.drawable.recents_tab_icon,
                getTabName(R.string.recents_tab), ctx.getString(R.string.appium_recentsTab)
        ),

        // groups
        7 to TabItem(R.drawable.group_tab_icon,
                getTabName(R.string.groups_tab), ctx.getString(R.string.appium_groupsTab)
        ),

        // new message indicator
        9 to TabItem(R.drawable.messages_tab_icon_indicator,
                getTabName(R.string.messages_tab), ctx.getString(R.string.new_message_icon)
        ),

        // in call screen
        5 to TabItem(
                R.drawable.call_tab_icon,
                getTabName(R.string.in_call_screen),
                "")
    )

    // lazy fragments to be used in the viewPager
    private val contactListFragmentLazy = lazy { ContactListFragment() }
    /**
     * Each fragment instance is created on first use and then reused; createFragment wraps the
     * same instance in a new FragmentItem with a fresh id each time.
     */
    private val channelFragmentLazy = lazy { ChannelListFragment() }
    private val messagesListFragmentLazy = lazy { MessagesListFragment() }
    private val recentsListFragmentLazy = lazy { RecentsListFragment() }
    private val mapFragmentLazy = lazy { MapFragment() }
    private val groupFragmentLazy = lazy { GroupListFragment() }
    private val groupMembersFragmentLazy = lazy { GroupMembersFragment() }
    private val inCallScreenFragmentLazy = lazy { InCallScreenFragment() }

    // builds the drawer menus, the flag is handed on to the menu entries
    private val drawerMenus : (Boolean) -> DrawerMenus

    /**
     * Tracks which of the messaging and map feature checks have been received
     */
    private var featureState = FeatureCheck(false, false)

    /**
     * Read by hasGroupContext; when true, slot 1 shows the group members fragment even without a
     * saved group id.
     */
    var groupMembersConfig = false

    // whether the drawer menus have been emitted at least once
    private var emittedDrawer = false

    /**
     * Assigned from outside; every emission first checks isListenerSet, so calls made before
     * assignment change the maps but notify nobody.
     */
    lateinit var vpmListener: NavigationListener

    /**
     * State here is shared by every ViewPagerManager instance.
     */
    companion object {
        private const val TAG = "VPM"
        /**
         * Ids handed out by createFragment start at 10, above the tab-position ids (0 to 5) that
         * setupFragments gives to its items.
         */
        private var nextFragmentId:Long = 10



        /**
         * Replace one or more fragments in the VP and force them to be redrawn.
         */
        @JvmStatic
        fun addOrReplaceFragments(
                vpm: ViewPagerManager,
                frags: ArrayList<SwapFragment>,
                setCurrentTab: Boolean = false,
                inCall: Boolean = false,
                position: Int = -1,
                selectDefault: Boolean = false,
                ) {
            // Swaps each listed slot for a newly created item, then emits one ViewPagerState for
            // the whole batch.
            Debugger.i(TAG, "addOrReplaceFragments setCurrentTab=$setCurrentTab inCall=$inCall")

            // Slots that hold no fragment are skipped, so this never adds a slot that
            // setupFragments left out.
            frags.forEach { fi ->
                vpm.getFragment(fi.position)?.let {
                    // Both branches end with the new item stored under the same key; the
                    // three-argument replace only writes when the stored value is still the item
                    // just read.
                    when (PermissionMessages.isMapReplaceSupported()) {
                        true -> vpm.fragments.replace(
                            fi.position, it,
                            vpm.createFragment(fi.fragmentName)
                        )

                        false -> {
                            vpm.fragments.remove(fi.position)
                            vpm.fragments[fi.position] = vpm.createFragment(fi.fragmentName)
                            Debugger.i(TAG, "fragments were swapped hurray")
                        }
                    }
                }
                // nothing to replace / swap here
            }

            // update UI
            if (vpm.isListenerSet()) {
                // Selected tab: selectDefault picks the tab index of the map slot (3), otherwise
                // setCurrentTab picks the tab index of the last swapped slot, otherwise -1. With
                // setCurrentTab and no selectDefault, frags.last() throws on an empty list, so
                // such calls need at least one entry.
                vpm.vpmListener.onTabUpdated(
                        ViewPagerState(
                                vpm.defaultVpView( inCall = inCall, requestedView = position),
                                true,
                                vpm.fragments.toMap(),
                                if (selectDefault) vpm.getTabPosition(3)
                                else if (setCurrentTab) vpm.getTabPosition(frags.last().position)
                                else -1
                        )
                )
            }

            // This is a slot key, not a tab index, and is only logged.
            val currentPos = if (setCurrentTab) { frags.last().position } else { -1 }
            Debugger.i(TAG, "addOrReplaceFragment" +
                    " currentPos=$currentPos" +
                    " inCall=$inCall" +
                    " appMode=${ if (vpm.cuc.isDutyMode()) AppMode.CHANNEL else AppMode.CLASSIC }")
        }

        /**
         * Exposes the private default-view lookup to callers outside the instance.
         */
        fun defaultView(vpm: ViewPagerManager, inCall: Boolean = false, requestedView: Int = -1) =
            vpm.defaultVpView( inCall = inCall, requestedView = requestedView)


        /**
         * Replace one single fragment in the VP and force it to be redrawn.
         */
        fun replaceFragment(vpm: ViewPagerManager,
                            position: Int,
                            tabPosition: Int,
                            fragmentName: Fragments,
                            setCurrentTab: Boolean = true
        ) {
            // Unlike addOrReplaceFragments, the tabPosition given by the caller is used as is
            // rather than looked up through getTabPosition.
            vpm.fragments[position]?.let {
                when (PermissionMessages.isMapReplaceSupported()) {
                    true -> vpm.fragments.replace(position, it, vpm.createFragment(fragmentName))
                    else -> {
                        vpm.fragments.remove(position)
                        vpm.fragments[position] = vpm.createFragment(fragmentName)
                    }
                }

                // Emission sits inside let, so nothing is reported when the slot is empty; the
                // default view is computed with no call and no requested view.
                if (vpm.isListenerSet()) {
                    vpm.vpmListener.onTabUpdated(
                        ViewPagerState(
                            defaultView(vpm),
                            true,
                            vpm.fragments.toMap(),
                            if (setCurrentTab) tabPosition else -1
                        )
                    )
                }
            }
            // simply do nothing, fragment does not exist
        }
    }

    /**
     * Registers this instance as both configuration and feature-support listener, so either source
     * can later trigger setupFragments.
     */
    init {
        Debugger.i(TAG, "INIT called in ViewPager Manager")
        cuc.addConfigurationListener(this)
        featureMng.listener = this

        // Builds six entries, four classic and two duty-mode, both filled by fillDrawerMenu. Each
        // entry reads and increments tpos when its builder block runs; if the blocks run in order
        // they get slots 0 to 5. The lambda is rebuilt on every call, so tpos restarts at 0.
        drawerMenus = { showPortalLogout ->
            buildDrawerMenus {
                var tpos = 0
                add { createClassicDrawerMenu(tpos++, showPortalLogout) }
                add { createClassicDrawerMenu(tpos++, showPortalLogout) }
                add { createClassicDrawerMenu(tpos++, showPortalLogout) }
                add { createClassicDrawerMenu(tpos++, showPortalLogout) }
                add { createDutyModeDrawerMenu(tpos++, showPortalLogout) }
                add { createDutyModeDrawerMenu(tpos++, showPortalLogout) }
            }
        }
    }


    /** Numbers the visible drawer entries of one build, in order. */
    private var drawerCounter = Ref.IntRef()

    /**
     * Replacing the counter per build restarts the numbering of visible entries each time the
     * menus are rebuilt.
     */
    private fun buildDrawerMenus(block: DrawerMenuBuilder.() -> Unit): DrawerMenus {
        drawerCounter = Ref.IntRef()
        return DrawerMenus(DrawerMenuBuilder().apply(block).drawerMenus)
    }

    /**
     * Short alias so the drawerMenus block reads as a list of add calls.
     */
    private fun DrawerMenuBuilder.add(entry: DrawerTabMenuBuilder.() -> Unit) = addDrawerMenu(entry)

    /**
     * Classic and duty-mode entries both delegate to fillDrawerMenu with the same arguments.
     */
    private fun DrawerTabMenuBuilder.createClassicDrawerMenu(position: Int, showPortalLogout: Boolean) =
        fillDrawerMenu(position, showPortalLogout)

    private fun DrawerTabMenuBuilder.createDutyModeDrawerMenu(position: Int, showPortalLogout: Boolean) =
        fillDrawerMenu(position, showPortalLogout)

    /**
     * The entry for drawer slot [position] (contacts, channels, groups, messages, map, recents),
     * as DrawerMenuLambda lays it out.
     */
    private fun DrawerTabMenuBuilder.fillDrawerMenu(position: Int, drawerFlag: Boolean) {
        // TabLayoutState only carries results here: DrawerMenuLambda fills it, and its fields are
        // copied onto the menu entry (visible to show, scrollX to menuId, height to menuTitle,
        // width to menuIcon, scrollY to tabPosition).
        val tab = TabLayoutState()
        // All entries of one build share drawerCounter, which buildDrawerMenus resets.
        DrawerMenuLambda(position, DrawerMenusContext(this@ViewPagerManager, drawerFlag), drawerCounter).invoke(tab)
        show = tab.visible
        menuId = tab.scrollX
        menuTitle = tab.height
        menuIcon = tab.width
        tabPosition = tab.scrollY
    }

    /**
     * Once the messaging or map feature support is reported,
     * re-render the tabs to reflect it
     */
    override fun onFeatureSupported(featureSupport: FeatureSupport) {
        Debugger.i(TAG, "featuresSupported : feature key ${featureSupport.featureKey} "
                + " value is = ${featureSupport.featureSupported}")

        // Each flag flips to true once, on the first report for that key, whatever
        // featureSupported says; later reports for the same key leave featureState unchanged.
        with(featureSupport) {
            if (featureKey == Feature.MESSAGING && !featureState.messFeatureCheck) {
                featureState = FeatureCheck(true, featureState.mapFeatureCheck)
            } else if (featureKey == Feature.MAP && !featureState.mapFeatureCheck) {
                featureState = FeatureCheck(featureState.messFeatureCheck, true)
            }
        }

        // Once either flag is set, every later report reruns setupFragments, duplicates included;
        // setupFragments only re-emits when the tab names changed.
        if (featureState.mapFeatureCheck || featureState.messFeatureCheck) {
            setupFragments(configChange = false)
        }
    }

    /**
     * Adds or removes the call fragment under slot 5 and its icon one tab past the last known tab.
     * tabPositions is not updated, so removal finds the same index as long as setupFragments has
     * not rebuilt in between.
     */
    fun addPlaceHolderFragment(add: Boolean) {
        val fi = Fragments.CALL_VIEW_FRAGMENT
        // Worked example: tabPositions {0:0, 1:1, 2:2} gives 2 + 1 = 3; with no tabs it gives -1 +
        // 1 = 0.
        val lastPos = (tabPositions.values.maxOrNull() ?: -1) + 1
        val fragmentPos = 5

        Debugger.i(TAG, "addPlaceHolderFragment : place holder tab icon pos is $lastPos")
        if (add) {
            Debugger.i(TAG, "addPlaceHolderFragment : adding place holder fragment")
            fragments[fragmentPos] = createFragment(fi)
            tabIcons[lastPos] = tabInfos.getValue(5)
        } else {
            Debugger.i(TAG, "addPlaceHolderFragment : removing place holder fragment")
            fragments.remove(fragmentPos)
            tabIcons.remove(lastPos)
        }

        if (isListenerSet()) {
            val l = vpmListener

            // Selects the new placeholder tab when adding and leaves the selection alone (-1) when
            // removing.
            l.onTabUpdated(
                ViewPagerState(
                    defaultVpView(),
                    true, fragments,
                    if (add) lastPos else -1
                )
            )
            l.onMenusUpdated(tabIcons.toMap())
        }
    }

    /**
     * Handle inCallscreen's position in the cached tab names
     * @param inCall - do we need to cache the in call screen or remove it?
     */
    fun cacheOrRemoveInCallScreen(inCall: Boolean) {
        // Edits cachedTabNames, the list setupFragments compares against, so a tab set already
        // adjusted here compares equal later and causes no redraw.
        val recentsName = ctx.getString(R.string.recents_tab)
        Debugger.i(TAG, "cacheOrRemoveInCallScreen=${inCall}")

        /*
         * Recents and the in call screen are swapped in the cached tab names
         */
        val swapRecentWithInCallScreen =
            inCall
            && cachedTabNames.contains(recentsName)
            && !cachedTabNames.contains(inCallScreenName)
            && cuc.isAdditionalFeatureEnabled()
        // This one undoes the first swap once the call has ended and the additional feature is
        // enabled.
        val swapInCallScreenWithRecents =
            !inCall
            && cachedTabNames.contains(inCallScreenName)
            && !cachedTabNames.contains(recentsName)
            && cuc.isAdditionalFeatureEnabled()
        // Adds the call screen name when neither name is cached and the additional feature is off.
        val cacheInCallScreen =
            inCall
            && !cachedTabNames.contains(recentsName)
            && !cachedTabNames.contains(inCallScreenName)
            && !cuc.isAdditionalFeatureEnabled()
        // Drops the call screen when recents is absent and the additional feature is off, once
        // the call has ended.
        val purgeCachedInCallScreen =
            !inCall
            && cachedTabNames.contains(inCallScreenName)
            && !cachedTabNames.contains(recentsName)
            && !cuc.isAdditionalFeatureEnabled()
        Debugger.i(TAG, "cacheOrRemoveInCallScreen"
                + " swapRecentWithInCallScreen=$swapRecentWithInCallScreen"
                + " swapInCallScreenWithRecents=$swapInCallScreenWithRecents"
                + " cacheInCallScreen=$cacheInCallScreen"
                + " purgeCachedInCallScreen=$purgeCachedInCallScreen")

        // adjust the cached tab names to reflect user config changes
        cachedTabNames = cachedTabNames.apply {
            // At most one branch runs. Order in the list does not matter to setupFragments, which
            // compares by size and containment. Example: cached [Contacts, Recents], in a call
            // with the feature on, becomes [Contacts, In call].
            when {
                swapRecentWithInCallScreen -> {
                    remove(recentsName)
                    add(inCallScreenName)
                }
                swapInCallScreenWithRecents -> {
                    remove(inCallScreenName)
                    add(recentsName)
                }
                cacheInCallScreen -> add(inCallScreenName)
                purgeCachedInCallScreen -> remove(inCallScreenName)
            }
        }
    }

    /**
     * Returns the view pager position of the default view of the current configuration
     */
    private fun defaultVpView(inCall: Boolean = false, requestedView: Int = -1): Int {
        // Turns a slot key into an on-screen tab index through getTabPosition, so a slot that is
        // not shown resolves to tab 0.
        Debugger.i(TAG, "defaultVpView2 : combing through the FK default view to get default fragment")

        return when (cuc.getPrimaryFeatureValue()) {
            5 -> {

                // Outside a call the saved LAST_SEEN_VIEW preference is used; it defaults to -1
                // when unset.
                val pos = if (!inCall) { // saved view
                    ViewUtils.getPrefInt(ctx, "LAST_SEEN_VIEW", -1)
                }
                else { // requested view
                    requestedView
                }

                // Values 6, 7 and 8 all resolve to slot 1, where channels or groups live. Example:
                // saved 7 with contacts and channels shown gives tabPositions[1] = 1.
                val vpPos = if (pos != -1) {
                    getTabPosition(
                        when (pos) {
                            6, 7, 8 -> 1
                            else -> pos
                        }
                    )
                } else {
                     // With no saved or requested view the primary feature value, 5, is
                     // looked up as a tab position.
                     getTabPosition(cuc.getPrimaryFeatureValue())
                }

                Debugger.i(TAG, "defaultVpView2 : view pos for FK_CURRENT_VIEW in VP is $vpPos ")
                vpPos
            }

            else -> {
                // Maps the primary feature value to a slot: 1 and 6 to 1, 2, 3 and 4 to
                // themselves, anything else to 0; -1 becomes null through takeIf and also lands on
                // 0. Example: 2 with contacts and messages shown gives tab 1.
                val feature = when (cuc.getPrimaryFeatureValue().takeIf { it != -1 }) {
                    1, 6 -> 1
                    2 -> 2
                    3 -> 3
                    4 -> 4
                    else -> 0
                }
                val vp = getTabPosition(feature)
                Debugger.i(TAG, "defaultVpView2 : view pos for FK_DEFAULT_VIEW in VP is $vp ")
                vp
            }
        }
    }

    /**
     * Any null link in the service chain yields false, so features count as off while no service
     * is connected.
     */
    private fun isFeatureEnabled(feature: Int) =
        ESChatServiceConnection.service?.service
            ?.core?.recordingHelper?.isFeatureKeyEnabled(feature) ?: false

    /**
     * Each call advances the shared nextFragmentId, so the returned item always carries a new id
     * even when the fragment instance is reused.
     */
    fun createFragment(frag: Fragments) =
        when (frag) {
            Fragments.CHANNEL_LIST_FRAGMENT ->
                FragmentItem(channelFragmentLazy.value, nextFragmentId++)

            Fragments.GROUP_MEMBER_LIST ->
                FragmentItem(groupFragmentLazy.value, nextFragmentId++)

            Fragments.GROUP_MEMBERS_FRAGMENT ->
                FragmentItem(getGroupMembersFragment(), nextFragmentId++)

            Fragments.RECENT_LIST_FRAGMENT ->
                FragmentItem(recentsListFragmentLazy.value, nextFragmentId++)

            Fragments.CALL_VIEW_FRAGMENT ->
                FragmentItem(getInCallScreenFragment(), nextFragmentId++)
        }

    /**
     * Registers all app fragments, tab names and tab icons for the current configuration
     * and notifies the listener when they changed.
     */
    fun setupFragments(configChange: Boolean = false) {
        Debugger.i(TAG, "getFragmentStates : setting up the fragments now. ")

        // only a call outside of duty mode counts here
        val inCall = callMng.isCallActive() && !cuc.isDutyMode()
        Debugger.i(TAG, "getFragmentStates inCall=${inCall}")

        // All maps are rebuilt from scratch on each call. tabPosition counts only tabs actually
        // shown, so on-screen indexes stay contiguous: with contacts off and channels and messages
        // on, tabPositions becomes {1:0, 2:1}.
        fragments.clear()
        tabPositions.clear()
        tabIcons.clear()
        tabTypes.clear()
        currentTabNames.clear()
        // Evaluate the FragmentConfig so we can compare it later
        var tabPosition = 0
        // contacts
        if (isFeatureEnabled(11)) {
           currentTabNames.add(ctx.getString(R.string.contacts_tab))

            // Contacts, when shown, is always the first tab and its item id is 0.
            tabPositions[0] = 0
            fragments[0] =
                FragmentItem(contactListFragmentLazy.value, 0L)
            tabIcons[0] = tabInfos.getValue(0)

            ++tabPosition
        }

        // channels
        if (isFeatureEnabled(23)) {
            currentTabNames.add(ctx.getString(R.string.channels_tab))
            tabPositions[1] = tabPosition
            tabTypes[1] = 6
            // The item id equals the tab index. A saved group id or groupMembersConfig puts the
            // group members fragment in this slot instead of the list.
            fragments[1] = FragmentItem(
                if (hasGroupContext()) getGroupMembersFragment() else channelFragmentLazy.value, tabPosition.toLong()
            )
            tabIcons[tabPosition] = tabInfos.getValue(6)
            ++tabPosition
        }


        // groups
        if (isFeatureEnabled(12) && !isFeatureEnabled(23)) {
            currentTabNames.add(ctx.getString(R.string.groups_tab))
            // Channels and groups share fragment key 1, so when both features are enabled only
            // the channels tab is listed: channel mode talks on the tx channel picked there.
            tabPositions[1] = tabPosition
            tabTypes[1] = 7
            fragments[1] = FragmentItem(
                if (hasGroupContext()) getGroupMembersFragment() else groupFragmentLazy.value, tabPosition.toLong()
            )
            tabIcons[tabPosition] = tabInfos.getValue(7)
            ++tabPosition
        }
        if (cuc.isFeatureAvailable()) {
            currentTabNames.add(ctx.getString(R.string.messages_tab))
            tabPositions[2] = tabPosition
            fragments[2] =
                FragmentItem(messagesListFragmentLazy.value, tabPosition.toLong())
            // Reading messageIcons keeps the indicator icon across rebuilds after
            // updateMessagesIcon has set it.
            tabIcons[tabPosition] =
                if (messageIcons.containsValue(MessageIconMap.NewMessageIcon)) {
                    tabInfos.getValue(9)
                } else {
                    tabInfos.getValue(2)
                }
            ++tabPosition
        }

        if (cuc.isMapsEnabled()) {
            currentTabNames.add(ctx.getString(R.string.map_tab))
            tabPositions[3] = tabPosition
            fragments[3] = FragmentItem(mapFragmentLazy.value, tabPosition.toLong())
            tabIcons[tabPosition] = tabInfos.getValue(3)
            ++tabPosition
        }


        when {
            // Only one branch adds the last tab, so tabPosition is not advanced. With the
            // additional feature the call screen takes slot 4, where recents would be; without it,
            // it uses slot 5.
            !inCall -> {
                // recents are only offered outside of a call
                if (isFeatureEnabled(13)) {
                    currentTabNames.add(ctx.getString(R.string.recents_tab))
                    tabPositions[4] = tabPosition
                    fragments[4] =
                        FragmentItem(recentsListFragmentLazy.value, tabPosition.toLong())
                    tabIcons[tabPosition] = tabInfos.getValue(4)
                }
            }
            inCall && cuc.isAdditionalFeatureEnabled() -> {
                currentTabNames.add(ctx.getString(R.string.in_call_screen))
                tabPositions[4] = tabPosition
                fragments[4] = FragmentItem(getInCallScreenFragment(), tabPosition.toLong())
                tabIcons[tabPosition] = tabInfos.getValue(5)
            }
            inCall && !cuc.isAdditionalFeatureEnabled() -> {
                currentTabNames.add(ctx.getString(R.string.in_call_screen))
                tabPositions[5] = tabPosition
                fragments[5] = FragmentItem(getInCallScreenFragment(), tabPosition.toLong())
                tabIcons[tabPosition] = tabInfos.getValue(5)
            }
        }

        Debugger.i(TAG, "cached fragmentConfig=$cachedTabNames")
        Debugger.i(TAG, "current fragmentConfig=$currentTabNames")
        // On the first run the cache is filled and a change is reported if any tab is shown. Later
        // runs compare size and containment, ignoring order: cached [Contacts, Recents] against
        // current [Contacts, In call] counts as a change and the cache is replaced.
        val fragmentConfigChanged = when {
            cachedTabNames.isEmpty() -> {
                cachedTabNames.addAll(currentTabNames)
                cachedTabNames.isNotEmpty()
            }
            cachedTabNames.size != currentTabNames.size || !cachedTabNames.containsAll(currentTabNames) -> {
                cachedTabNames.apply {
                    clear()
                    addAll(currentTabNames)
                }
                true
            }
            else -> false
        }

        // we need to redraw the UI if things change OR this is the first time we set up the drawer menu
        Debugger.i(TAG, "redraw the UI fragmentConfigChanged = $fragmentConfigChanged " +
                "emitted = $emittedDrawer")
        // emittedDrawer forces one emission even when nothing changed, covering a listener
        // assigned after the first setup. Drawer menus are built with showPortalLogout false and
        // only shown entries are passed on.
        if (isListenerSet() && (fragmentConfigChanged || !emittedDrawer)) {
            // Updating defaultView here means onConfigurationChanged sees no difference after a
            // redraw and skips onTabSelected.
            defaultView = defaultVpView()
            vpmListener.apply {
                onDrawerMenusChanged(drawerMenus(false).menuDrawers.filter { it.show })
                onTabUpdated(ViewPagerState(defaultView, configChange, fragments.toMap(), -1))
                onMenusUpdated(tabIcons)
            }
            emittedDrawer = true
        }
    }

    /**
     * True when a LAST_SEEN_GROUP_ID preference is saved (anything but -1) or the group members
     * flag is set.
     */
    private fun hasGroupContext() =
        ViewUtils.getPrefInt(ctx, "LAST_SEEN_GROUP_ID", -1) != -1 || groupMembersConfig

    /**
     * Checks the lateinit property through its reference, so reading it never throws before
     * assignment.
     */
    fun isListenerSet() = ::vpmListener.isInitialized

    fun hasFragment(position: Int) = fragments.containsKey(position)

    fun getGroupMembersFragment() =
        groupMembersFragmentLazy.value

    fun getInCallScreenFragment() =
        inCallScreenFragmentLazy.value

    fun getFragment(position: Int) = fragments[position]

    /**
     * A slot with no tab, or an empty map, resolves to tab 0.
     */
    fun getTabPosition(position: Int) =
        if (!tabPositions.isNullOrEmpty()) {
            tabPositions[position] ?: 0
        } else {
            0
        }

    /**
     * With map replace support the icon only changes when the stored icon equals the one for
     * oldTabType; the fallback path overwrites whatever is stored. No listener is notified here.
     */
    fun replaceTabIcon(position: Int, oldTabType: Int, newTabType: Int) {
        tabIcons.apply {
            when (PermissionMessages.isMapReplaceSupported()) {
                true -> replace(position, tabInfos.getValue(oldTabType), tabInfos.getValue(newTabType))
                else -> {
                    remove(position)
                    put(position, tabInfos.getValue(newTabType))
                    Debugger.i(TAG, " Nice switching icons")
                }
            }
        }
    }

    /**
     * Resolves a string resource through the context's resources.
     */
    fun getTabName(tabName: Int) = ctx.resources.getString(tabName)

    /**
     * Rebuilds the fragments on configuration changes and emits the new
     * default view if it changed
     */
    override fun onConfigurationChanged(configuration: Configuration?) {
        // Rebuilds first so defaultVpView reads the new tabPositions.
        Debugger.i(TAG, "onConfigurationChanged")
        setupFragments(configChange = true)

        val mostRecentDefaultView = defaultVpView()
        // only change the view if the new default view differs
        if (defaultView != mostRecentDefaultView && isListenerSet()) {
            defaultView = mostRecentDefaultView
            Debugger.i(TAG, "emitCurrentDefaultView emit new default view to user $mostRecentDefaultView")
            vpmListener.onTabSelected(mostRecentDefaultView)
        }
    }

    /**
     * Same swap as replaceTabIcon; updateMessagesIcon uses this one for the messages icon.
     */
    fun switchTabIcon(position: Int, oldTabType: Int, newTabType: Int) {
        tabIcons.apply {
            when (PermissionMessages.isMapReplaceSupported()) {
                true -> replace(position, tabInfos.getValue(oldTabType), tabInfos.getValue(newTabType))
                else -> {
                    remove(position)
                    put(position, tabInfos.getValue(newTabType))
                    Debugger.i(TAG, " Nice switching icons")
                }
            }
        }
    }

    /**
     * Takes effect on the next setupFragments, through hasGroupContext.
     */
    fun setGroupMembersFlag(value: Boolean) {
        Debugger.i(TAG, "setGroupMembersFlag : grp members config $value")
        groupMembersConfig = value
    }

    /**
     * Slot 4 holds recents, or the call screen when the additional feature is on; the icon at its
     * tab swaps between types 4 and 5. Does nothing when slot 4 is absent.
     */
    fun updateRecentsIcon(inCall: Boolean) {
        if (tabPositions.containsKey(4)) {
            tabPositions[4]?.let { position ->
                if (position != -1) {
                    when (inCall) {
                        true -> {
                            replaceTabIcon(position, 4, 5)
                        }
                        false -> {
                            replaceTabIcon(position, 5, 4)
                        }
                    }
                    // Emits the live tabIcons map right after the swap.
                    if (isListenerSet()) vpmListener.onMenusUpdated(tabIcons)
                }
            }
        }

    }

    /**
     * Rebuilds the menus with the given flag and emits only the shown entries; skipped without a
     * listener.
     */
    fun updateDrawerMenus(showPortalLogout: Boolean) {
        if (isListenerSet()) {
            vpmListener.onDrawerMenusChanged(drawerMenus(showPortalLogout).menuDrawers.filter { it.show })
        }
    }

    /**
     * Set by updateMessagesIcon when the icon state changes; cleared once the listener is
     * notified.
     */
    private var messageIconChanged = false

    /**
     * Swaps the messages tab icon between types 2 and 9 only when the recorded state differs.
     * Example: with messageIcons empty, newMessage false records MessageIcon and emits once; a
     * second false call hits the last branch and emits nothing.
     */
    fun updateMessagesIcon(newMessage: Boolean) {
        if (tabPositions.containsKey(2)) {
            tabPositions[2]?.let {
                if (it != -1) {
                    if (newMessage && !messageIcons.containsValue(MessageIconMap.NewMessageIcon)) {
                        switchTabIcon(it, 2, 9)
                        messageIcons[2] = MessageIconMap.NewMessageIcon
                        messageIconChanged = true
                    } else if (!newMessage && !messageIcons.containsValue(MessageIconMap.MessageIcon)) {
                        switchTabIcon(it, 9, 2)
                        messageIcons[2] = MessageIconMap.MessageIcon
                        messageIconChanged = true
                    } else {
                        messageIconChanged = false
                    }
                    // The flag is cleared only after a listener is notified; without one it stays
                    // true until the next call assigns it again.
                    if (messageIconChanged) {
                        if (isListenerSet()) {
                            vpmListener.onMenusUpdated(tabIcons)
                            messageIconChanged = false
                        }
                    }
                }
            }
        }
    }
}

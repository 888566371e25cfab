/*
 * Builds a collapsible settings screen from the configuration held by ConfigurationManager, and
 * writes that configuration back when the view is destroyed. buildScreen describes groups of
 * categories of settings through the ScreenBuilder DSL. refreshPreferences turns that description
 * into one flat PreferenceScreen and fakes the nesting by toggling visibility, so either the group
 * headers or the contents of one opened group are shown. setGroupExpanded and navigateUp switch
 * between those two views, and onPause and onResume store and restore the opened group's key.
 * onViewCreated must run before refreshPreferences, because it sets emptyStringTip and registers
 * this fragment as a configuration listener.
 */
package com.milalia.eptt.android.settings

import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.cursoradapter.widget.CursorAdapter
import androidx.cursoradapter.widget.SimpleCursorAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreference
import androidx.recyclerview.widget.RecyclerView
import app.settings.AutoCallTestPreferenceListener
import app.settings.PreferenceChangeListener
import app.settings.PttButtonPreferenceListener
import app.settings.SearchSuggestionListener
import app.settings.SettingsClickListener
import app.settings.SearchSuggestionListener2
import app.settings.model.Category
import app.settings.model.Group2 as Group
import app.settings.model.Screen
import app.settings.model.Setting
import app.tunables.TunableConfig
import app.config.ConfigurationManager
import app.drawer.dsl.ViewUtils.getString as preferenceText
import app.drawer.dsl.ViewUtils.injectFragment as inject
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.PttApp
import com.milalia.eptt.android.settings.dsl.ScreenBuilder
import com.milalia.eptt.android.settings.dsl.category
import com.milalia.eptt.android.settings.dsl.setting
import com.milalia.eptt.android.util.ext.popFragmentAndNavBack
import com.milalia.eptt.core.common.Configuration
import com.milalia.eptt.jcommon.Debugger
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import java.util.concurrent.ConcurrentHashMap
import unnamed.CallSettingsPreferenceInit
import unnamed.DndSwitchPreferenceLambda
import unnamed.HeadsetSettingsLambda
import unnamed.ScreenOrientationPreferenceSetup
import unnamed.SettingsPreferenceLambda
import unnamed.SoundPreferenceBuilder
import unnamed.SurveillanceSettingsLambda
import javax.inject.Inject

/**
 * Its injected fields are filled in onAttach. From onViewCreated until onDestroyView it is a
 * ConfigurationManager listener, and each configuration change rebuilds every preference on the
 * screen.
 */
class SettingsFragment: PreferenceFragmentCompat(), HasAndroidInjector,
	ConfigurationManager.ConfigListener {

	@Inject
	lateinit var configurationManager: ConfigurationManager

	/**
	 * Only its ignoreWiredHeadset tunable is read here, and that flag decides whether the headset
	 * group is built as shown.
	 */
	@Inject
	lateinit var uiTunables: TunableConfig

	@Inject
	lateinit var dispatchingAndroidInjector: DispatchingAndroidInjector<Any>

	@Inject lateinit var viewModelFactory: ViewModelProvider.Factory

	/**
	 * Holds the groups kept by the last refreshPreferences call; navigation, expansion and the
	 * open-group bookkeeping all walk this set. As a HashSet, its iteration order is not build
	 * order, so find returns whichever open group it meets first.
	 */
	val groups: HashSet<Group> = HashSet()

	/**
	 * Maps "setting title (group title)" to the owning group and the preference key. For example,
	 * a setting titled Volume in a group titled General is stored under "Volume (General)". Two
	 * settings with the same title in one group share a key, and the later one wins.
	 */
	@JvmField
	val preferenceIndex: ConcurrentHashMap<CharSequence, Pair<Group, String>> = ConcurrentHashMap()

	val mainHandler = Handler(Looper.getMainLooper())

	/**
	 * Lazy, so requireActivity runs on first use in onViewCreated rather than at construction,
	 * when no activity exists yet.
	 */
	val backPressedDispatcher: OnBackPressedDispatcher by lazy {
		requireActivity().onBackPressedDispatcher
	}

	/**
	 * Assigned in onViewCreated; refreshPreferences sets its visibility, so a refresh before that
	 * throws UninitializedPropertyAccessException.
	 */
	lateinit var emptyStringTip: TextView

	/**
	 * Injection runs before super.onAttach, so the lateinit fields are set before any later
	 * lifecycle callback reads them.
	 */
	override fun onAttach(context: Context) {
		try {
			inject(this)
		} catch (ignore: Exception) {
		}
		super.onAttach(context)
	}

	/**
	 * Starts with an empty screen and ignores rootKey; the real preferences are added by
	 * refreshPreferences from onViewCreated.
	 */
	override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
		Debugger.i(TAG, "create preference screen")
		preferenceScreen = preferenceManager.createPreferenceScreen(context)
	}

	override fun onCreateRecyclerView(
		inflater: LayoutInflater?,
		parent: ViewGroup?,
		savedInstanceState: Bundle?
	): RecyclerView {
		// With no item animator, rows switch at once when a whole group is shown or hidden,
		// instead of animating each change.
		return super.onCreateRecyclerView(inflater, parent, savedInstanceState).apply {
			itemAnimator = null
		}
	}

	/**
	 * Builds the settings screen from the current configuration, or returns null when there is none.
	 */
	fun buildScreen(): Screen? {
		// Each call creates new Preference objects, which stay detached until refreshPreferences
		// adds them. A null configuration yields null, and the caller then keeps the old screen.
		return configurationManager.configuration?.let { configuration ->
			val builder = ScreenBuilder()
			// Every indexed setting builder below gets this same scope: this fragment plus the
			// configuration being shown.
			val scope = SettingsScreenContext(this, configuration)
			builder.apply {
				// The builder gets this click callback, which flips the clicked group's open flag
				// through setGroupExpanded.
				onGroupClick = { group ->
					setGroupExpanded(group, !group.open)
				}
				group {
					// A group header key is the value onPause stores under opened_settings, and
					// onResume matches it to reopen the group.
					preference = Preference(context, null).apply {
						key = "general"
						title = preferenceText(this, R.string.general)
						icon = ContextCompat.getDrawable(context, R.drawable.ic_baseline_app_settings_alt_24)
					}
					category {
						preference = PreferenceCategory(context, null).apply {
							title = preferenceText(this, R.string.incomingCallTitle)
						}
						// Each builder call here differs only in its index argument; every call
						// shares the same scope.
						setting(CallSettingsPreferenceInit(0, scope))
						setting(CallSettingsPreferenceInit(1, scope))
						setting(CallSettingsPreferenceInit(2, scope))
						setting(CallSettingsPreferenceInit(3, scope))
					}
					category {
						preference = PreferenceCategory(context, null).apply {
							title = preferenceText(this, R.string.ptt)
						}
						setting {
							// param is the configuration entry whose show flag decides, in
							// refreshPreferences, whether this setting goes into preferenceIndex.
							param = configuration.headsetSoundProfile.headsetType
							preference = Preference(context, null).apply {
								key = "pttButton"
								title = preferenceText(this, R.string.pttButtonTitle)
								summary = preferenceText(this, R.string.pttButtonSummary)
								onPreferenceClickListener = PttButtonPreferenceListener(this@SettingsFragment)
							}
						}
						setting {
							param = configuration.blockPttStartWhenInBackground
							preference = SwitchPreference(context, null).apply {
								key = "blockPttStartWhenInBackground"
								title = preferenceText(this, R.string.blockPttStartWhenInBackgroundTitle)
								summaryOn = preferenceText(this, R.string.blockPttStartWhenInBackgroundSummaryChecked)
								summaryOff = preferenceText(this, R.string.blockPttStartWhenInBackgroundSummaryNotChecked)
								isChecked = configuration.blockPttStartWhenInBackground.use
								isVisible = configuration.allowedScreenOrientations.show
							}
						}
					}
					category {
						preference = PreferenceCategory(context, null).apply {
							title = preferenceText(this, R.string.userInterfaceTitle)
						}
						setting(ScreenOrientationPreferenceSetup(0, scope))
						setting(ScreenOrientationPreferenceSetup(1, scope))
					}
				}
				group {
					preference = Preference(context, null).apply {
						key = "defaultSound"
						title = preferenceText(this, R.string.default_sound_profile)
						icon = ContextCompat.getDrawable(context, R.drawable.ic_sound_settings)
					}
					category {
						preference = PreferenceCategory(context, null).apply {
							title = preferenceText(this, R.string.default_sound_profile)
						}
						setting(SoundPreferenceBuilder(0, scope))
						setting(SoundPreferenceBuilder(1, scope))
						setting(SoundPreferenceBuilder(2, scope))
						setting(SoundPreferenceBuilder(3, scope))
						setting(SoundPreferenceBuilder(4, scope))
						setting(SoundPreferenceBuilder(5, scope))
						setting(SoundPreferenceBuilder(6, scope))
						setting(SoundPreferenceBuilder(7, scope))
						setting(SoundPreferenceBuilder(8, scope))
						setting(SoundPreferenceBuilder(9, scope))
						setting(SoundPreferenceBuilder(10, scope))
						setting(SoundPreferenceBuilder(11, scope))
						setting(SoundPreferenceBuilder(12, scope))
						setting(SoundPreferenceBuilder(13, scope))
					}
				}
				group {
					// A false show drops the whole group in refreshPreferences, so its settings
					// are neither added nor searchable.
					show = !uiTunables.tunables.ignoreWiredHeadset
					preference = Preference(context, null).apply {
						key = "headsetSound"
						title = preferenceText(this, R.string.headset_sound_profile)
						icon = ContextCompat.getDrawable(context, R.drawable.baseline_headset_white_18dp)
					}
					category {
						preference = PreferenceCategory(context, null).apply {
							title = preferenceText(this, R.string.headset_sound_profile)
						}
						setting(HeadsetSettingsLambda(0, scope))
						setting(HeadsetSettingsLambda(1, scope))
						setting(HeadsetSettingsLambda(2, scope))
						setting(HeadsetSettingsLambda(3, scope))
						setting(HeadsetSettingsLambda(4, scope))
						setting(HeadsetSettingsLambda(5, scope))
						setting(HeadsetSettingsLambda(6, scope))
						setting(HeadsetSettingsLambda(7, scope))
						setting(HeadsetSettingsLambda(8, scope))
						setting(HeadsetSettingsLambda(9, scope))
						setting(HeadsetSettingsLambda(10, scope))
						setting(HeadsetSettingsLambda(11, scope))
						setting(HeadsetSettingsLambda(12, scope))
						setting(HeadsetSettingsLambda(13, scope))
					}
				}
				group {
					// This header has no key, so onPause stores a null value when this group is
					// open. A null string removes the entry from SharedPreferences, so onResume
					// cannot reopen this group.
					preference = Preference(context, null).apply {
						title = preferenceText(this, R.string.advanced)
						icon = ContextCompat.getDrawable(context, R.drawable.ic_advanced_settings)
					}
					category {
						preference = PreferenceCategory(context, null).apply {
							title = preferenceText(this, R.string.incomingCallTitle)
						}
						setting {
							param = configuration.missedCallEndlessAlert
							preference = SwitchPreference(context, null).apply {
								key = "missedCallEndlessAlert"
								title = preferenceText(this, R.string.missedCallEndlessAlertTitle)
								summaryOn = preferenceText(this, R.string.missedCallEndlessAlertSummaryChecked)
								summaryOff = preferenceText(this, R.string.missedCallEndlessAlertScreenSummaryNotChecked)
								isChecked = configuration.missedCallEndlessAlert.use
							}
						}
					}
					category {
						preference = PreferenceCategory(context, null).apply {
							title = preferenceText(this, R.string.ptt)
						}
						setting {
							param = configuration.disableSoftPtt
							preference = SwitchPreference(context, null).apply {
								key = "disableSoftPtt"
								title = preferenceText(this, R.string.disableSoftPttTitle)
								summaryOn = preferenceText(this, R.string.disableSoftPttSummaryChecked)
								summaryOff = preferenceText(this, R.string.disableSoftPttSummaryNotChecked)
								isChecked = configuration.disableSoftPtt.use
							}
						}
					}
					category {
						preference = PreferenceCategory(context, null).apply {
							title = preferenceText(this, R.string.dnd)
						}
						setting(DndSwitchPreferenceLambda(0, scope))
						setting(DndSwitchPreferenceLambda(1, scope))
					}
					category {
						preference = PreferenceCategory(context, null).apply {
							title = preferenceText(this, R.string.in_call)
						}
						setting(SurveillanceSettingsLambda(0, scope))
						setting(SurveillanceSettingsLambda(1, scope))
					}
					category {
						preference = PreferenceCategory(context, null).apply {
							title = preferenceText(this, R.string.bluetoothCategoryTitle)
						}
						setting {
							param = configuration.bluetoothAlwaysOn
							preference = SwitchPreference(context, null).apply {
								key = "bluetoothAlwaysOn"
								title = preferenceText(this, R.string.bluetoothAlwaysOnTitle)
								summaryOn = preferenceText(this, R.string.bluetoothAlwaysOnSummaryChecked)
								summaryOff = preferenceText(this, R.string.bluetoothAlwaysOnSummaryNotChecked)
								isChecked = configuration.bluetoothAlwaysOn.use
							}
						}
					}
					category {
						preference = PreferenceCategory(context, null).apply {
							title = preferenceText(this, R.string.default_sound_profile)
						}
						setting(SettingsPreferenceLambda(0, scope))
						setting(SettingsPreferenceLambda(1, scope))
					}
					category {
						preference = PreferenceCategory(context, null).apply {
							title = preferenceText(this, R.string.headset_sound_profile)
						}
						setting {
							param = configuration.headsetSoundProfile.volumeBoost
							// min and max are set before value because SeekBarPreference clamps
							// value to its current range. Set first, a stored 110 would be clamped
							// to the default maximum of 100; set here, a stored 150 becomes 120.
							preference = SeekBarPreference(context, null).apply {
								key = "volumeBoostHeadset"
								title = preferenceText(this, R.string.volumeBoostTitle)
								summary = preferenceText(this, R.string.volumeBoostSummary)
								showSeekBarValue = true
								min = 0
								max = 120
								value = configuration.headsetSoundProfile.volumeBoost.use
							}
						}
					}
					category {
						// This category has no title, only a single conditional entry.
						preference = PreferenceCategory(context, null)
						setting {
							// requireActivity throws when the fragment is detached, so buildScreen
							// may only run while it is attached.
							val activity = requireActivity()
							// The entry is visible only after six taps on the version in About.
							setShow((activity.application as PttApp).pendingStartCount >= 6)
							preference = Preference(context, null).apply {
								title = context.getString(R.string.act_title)
								onPreferenceClickListener = AutoCallTestPreferenceListener(this@SettingsFragment)
							}
						}
					}
				}
			}
			// The groups keep their build order here; refreshPreferences adds them to the screen
			// in this order.
			Screen(builder.groups)
		}
	}

	/**
	 * Discards every current preference and rebuilds from a fresh buildScreen result. It then
	 * restores the index, the dependencies, the visibility, the empty-screen tip and the change
	 * listeners, in that order.
	 */
	fun refreshPreferences() {
		Debugger.i(TAG, "update preferences ${buildScreen() != null}")

		// When the configuration is null, nothing is removed or changed.
		buildScreen()?.let { screen ->
			preferenceScreen.removeAll()
			preferenceIndex.clear()
			Debugger.i(TAG, "add preferences")
			groups.clear()
			preferenceIndex.clear()
			// Hidden groups never enter groups, so setGroupExpanded, navigateUp and onResume never
			// see them.
			val visibleGroups = screen.groups.filter { group ->
				group.show
			}
			// Group headers, category headers and settings all go into the same flat screen, one
			// after another; only visibility makes them look nested.
			for (group in visibleGroups) {
				this.groups.add(group)
				group.preference?.also {
					Debugger.i(TAG, "add group ${it.title}")
					preferenceScreen.addPreference(it)
				}
				for (subGroup in group.categories) {
					subGroup.preference?.let {
						Debugger.i(TAG, "Add category ${it.title}")
						preferenceScreen.addPreference(it)
					}
					for (setting in subGroup.settings) {
						setting.preference?.also {
							Debugger.i(TAG, "Add preference ${it.title}")
							// A preference that fails with ClassCastException is logged and
							// skipped, but it still reaches the indexing step below.
							try {
								preferenceScreen.addPreference(it)
							} catch (e: ClassCastException) {
								Debugger.w(TAG, "Preference not added", e)
							}
							val key = "${it.title} (${group.preference?.title})"
							// Settings with a null param, or whose param is not shown, are left
							// out of the search index.
							if (setting.param?.show == true) {
								preferenceIndex[key] = Pair(group, it.key)
							}
						}
					}
				}
			}
			// Dependencies are set only after every preference is added. Setting a dependency on
			// an attached preference looks up the target key at once and fails if that key is not
			// yet on the screen. An empty dependency string is skipped.
			groups.flatMap { group: Group -> group.categories }
				.flatMap { subGroup: Category -> subGroup.settings }
				.filter { setting -> setting.dependency.length > 0 }
				.forEach { setting: Setting ->
					setting.preference?.let {
						it.dependency = setting.dependency
					}
				}
			Debugger.i(TAG, "update preference visibility")
			// Settings are visible only inside an open group whose entry is shown. Category
			// headers follow their settings, and group headers follow the group's show flag and
			// its settings' show flags.
			for (group in this.groups) {
				for (subGroup in group.categories) {
					for (entry in subGroup.settings) {
						entry.preference?.isVisible = group.open && entry.show
					}
					subGroup.preference?.let {
						val group1 = subGroup
						// Hide category if none of its preferences is visible.
						val show = group1.settings.stream()
							.anyMatch { s: Setting ->
								group.open &&
								group1.settings.size > 0 &&
								s.preference?.isVisible == true
						}
						// For example, a category in a closed group, or one whose two settings
						// both have show false, ends up hidden.
						it.isVisible = show
					}
				}
				group.preference?.let {
					val show = if (group.show) group.categories.stream()
						.flatMap { c: Category ->
							c.settings.stream()
						}
						.anyMatch { f: Setting -> f.show }
					else false
					it.isVisible = show
				}
			}
			// The tip appears when no group header is visible, for example when every setting in
			// every kept group has show false.
			val showEmptySettingsTip = !groups.stream()
				.anyMatch { g: Group ->
					g.preference?.isVisible == true
				}
			Debugger.i(TAG, "showEmptySettingsTip $showEmptySettingsTip")
			emptyStringTip.visibility = if (showEmptySettingsTip) View.VISIBLE else View.GONE
			// Need to init the change listeners for all the preferences.
			this.groups.stream()
				.flatMap { t: Group -> t.categories.stream() }
				.flatMap { sg: Category -> sg.settings.stream() }
				.forEach { f: Setting -> f.preference?.onPreferenceChangeListener = PreferenceChangeListener(f, this) }
		}

	}

	/**
	 * The fragment leaves the listener list first, so it is no longer registered when
	 * notifyChanged runs at the end of this method.
	 */
	override fun onDestroyView() {
		super.onDestroyView()
		Debugger.i(TAG, "onDestroyView")
		configurationManager.removeListener(this)
		// onDestroyView runs while the fragment is still attached, so requireContext does not
		// throw here.
		val context = requireContext()
		// All writes and notifications happen while holding the manager's monitor, so other code
		// that locks the same manager cannot interleave with them.
		synchronized(configurationManager) {
			val config = this.configurationManager.configuration
			// When the configuration is null, nothing is persisted and no one is notified.
			config?.apply {
				// Each field is written with the persist method matching its type, under its own
				// string key; changing a key string writes the value somewhere else.
				this@SettingsFragment.configurationManager.persistBoolean(
					context,
					showAppOnPtt,
					"showAppOnPtt"
				)
				this@SettingsFragment.configurationManager.persistBoolean(
					context,
					startOnPowerUp,
					"startOnPowerUp"
				)
				this@SettingsFragment.configurationManager.persistBoolean(
					context,
					foregroundAppOnFlip,
					"foregroundAppOnFlip"
				)
				this@SettingsFragment.configurationManager.persistBoolean(
					context,
					closeOnFlip,
					"closeOnFlip"
				)
				this@SettingsFragment.configurationManager.persistBoolean(
					context,
					startCallWithSpeaker,
					"startCallWithSpeaker"
				)
				this@SettingsFragment.configurationManager.persistBoolean(
					context,
					allowBluetooth,
					"allowBluetooth"
				)
				this@SettingsFragment.configurationManager.persistBoolean(
					context,
					activateDndInSilentMode,
					"activateDndInSilentMode"
				)
				this@SettingsFragment.configurationManager.persistBoolean(
					context,
					activateDndInVibrateMode,
					"activateDndInVibrateMode"
				)
				this@SettingsFragment.configurationManager.persistInt(
					context,
					alertCallRingTime,
					"alertCallRingTime"
				)
				this@SettingsFragment.configurationManager.persistBoolean(
					context,
					missedCallEndlessAlert,
					"missedCallEndlessAlert"
				)
				this@SettingsFragment.configurationManager.persistInt(
					context,
					callPriority,
					"callPriority"
				)
				this@SettingsFragment.configurationManager.persistBoolean(
					context,
					foregroundAppOnIncomingCall,
					"foregroundAppOnIncomingCall"
				)
				this@SettingsFragment.configurationManager.persistBoolean(
					context,
					enableSurveillanceCall,
					"enableSurveillanceCall"
				)
				this@SettingsFragment.configurationManager.persistInt(
					context,
					surveillanceCallBrightness,
					"surveillanceCallBrightness"
				)
				this@SettingsFragment.configurationManager.persistBoolean(
					context,
					disableSoftPtt,
					"disableSoftPtt"
				)
				this@SettingsFragment.configurationManager.persistInt(
					context,
					displayName,
					"displayName"
				)
				this@SettingsFragment.configurationManager.persistInt(
					context,
					defaultCalleeId,
					"defaultCalleeId"
				)
				this@SettingsFragment.configurationManager.persistInt(
					context,
					defaultCalleeType,
					"defaultCalleeType"
				)
				this@SettingsFragment.configurationManager.persistString(
					context,
					appSwitcher,
					"appSwitcher"
				)
				this@SettingsFragment.configurationManager.persistString(
					context,
					requestToTalkTarget,
					"requestToTalkTarget"
				)
				this@SettingsFragment.configurationManager.persistBoolean(
					context,
					bluetoothAlwaysOn,
					"bluetoothAlwaysOn"
				)
				this@SettingsFragment.configurationManager.persistInt(
					context,
					allowedScreenOrientations,
					"allowedScreenOrientations"
				)
				this@SettingsFragment.configurationManager.persistBoolean(
					context,
					lockSplitScreenSlider,
					"lockSplitScreenSlider"
				)
				this@SettingsFragment.configurationManager.persistInt(
					context,
					dwellTimer,
					"dwellTimer"
				)
				// Sound profiles use a separate call that takes the profile, the key and the
				// context in that order.
				this@SettingsFragment.configurationManager.persistSoundProfile(
					defaultSoundProfile,
					"defaultSoundProfile",
					context
				)
				this@SettingsFragment.configurationManager.persistSoundProfile(
					headsetSoundProfile,
					"headsetSoundProfile",
					context
				)
				this@SettingsFragment.configurationManager.persistSoundProfile(
					emergencyInitiatorSoundProfile,
					"emergencyInitiatorSoundProfile",
					context
				)
				this@SettingsFragment.configurationManager.persistSoundProfile(
					emergencyReceiverSoundProfile,
					"emergencyReceiverSoundProfile",
					context
				)
				// The observer is optional and is called only when set, always before the
				// listeners get notifyChanged.
				this@SettingsFragment.configurationManager.observer?.onConfigurationApplied(this)
				this@SettingsFragment.configurationManager.notifyChanged(this)
			}
		}
	}


	override fun onPause() {
		super.onPause()
		Debugger.i(TAG, "onPause")
		// Disabled while paused, so back presses are not intercepted when the fragment is not in
		// front; onResume enables it again.
		backPressCallback.isEnabled = false
		val prefs = preferenceManager.sharedPreferences
		val editor = prefs.edit()
		// Keep the users last opened setting handy for next time.
		val opened = groups.find { g: Group ->
			g.open
		}
		if (opened != null) {
			preferenceManager.sharedPreferences.edit()
				.putString("opened_settings", opened.preference?.key)
				.apply()
		} else {
			preferenceManager.sharedPreferences.edit()
				.remove("opened_settings")
				.apply()
		}
		editor.apply()
	}

	/**
	 * Runs after onViewCreated, so groups already holds the freshly built groups when the stored
	 * key is looked up.
	 */
	override fun onResume() {
		super.onResume()
		Debugger.i(TAG, "onResume")
		backPressCallback.isEnabled = true
		val lastOpened = preferenceManager.sharedPreferences
			.getString("opened_settings", "")
		// The empty default means nothing is restored when no key was stored or the stored value
		// was removed.
		if (lastOpened != null && lastOpened.length > 0) {
			val group = groups.find { group ->
				group.preference?.key == lastOpened
			}
			if (group != null) {
				setGroupExpanded(group, true)
			}
		}
	}

	override fun onViewCreated(view: View, bundle: Bundle?) {
		super.onViewCreated(view, bundle)
		Debugger.i(TAG, "onViewCreated")
		// Search and navigation are wired only when the layout contains this toolbar; the rest of
		// setup runs either way.
		val toolbar: Toolbar? = view.findViewById(R.id.settings_toolbar)

		if (toolbar != null) {
			Debugger.i(TAG, "toolbar setup")
			setHasOptionsMenu(true)
			toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24)
			toolbar.setNavigationOnClickListener(SettingsClickListener(this))
			val settingsSearch: MenuItem? = toolbar.menu.findItem(R.id.settings_search)
			val searchView: SearchView = settingsSearch?.actionView as SearchView
			Debugger.i(TAG, "search view setup")
			val searchViewTextSearch  = searchView.findViewById<AutoCompleteTextView>(com.britetia.csmlib.R.id.search_src_text)
			// Suggestions start after a single typed character instead of the default two.
			searchViewTextSearch?.threshold = 1
			// The adapter starts with no cursor and maps the suggestion text column to item_label;
			// both search listeners receive it along with the search view and toolbar.
			val adapter =
				SimpleCursorAdapter(
					searchView.context, R.layout.search_item,
					null, arrayOf(SearchManager.SUGGEST_COLUMN_TEXT_1),
					intArrayOf(R.id.item_label),
					CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
				)
			searchView.suggestionsAdapter = adapter
			searchView.setOnQueryTextListener(SearchSuggestionListener(
				searchView, adapter, this, toolbar))
			searchView.setOnSuggestionListener(SearchSuggestionListener2(
				searchView, this, toolbar))
		}
		// This order matters: refreshPreferences needs emptyStringTip set, and registering first
		// means later configuration changes also trigger a refresh.
		emptyStringTip = view.findViewById(R.id.empty_settings)
		configurationManager.addListener(this)
		refreshPreferences()

		// Tied to viewLifecycleOwner, so the callback is removed when the view is destroyed; it
		// stays disabled until onResume.
		backPressedDispatcher.addCallback(viewLifecycleOwner, backPressCallback)
	}

	override fun androidInjector(): AndroidInjector<Any> {
		return dispatchingAndroidInjector
	}

	/**
	 * For updating when SDK changes the configuration.
	 */
	override fun onConfigurationChanged(sdkConfig: Configuration?) {
		// The parameter is the app's own Configuration type and is not read here; the refresh
		// rebuilds from the manager's current configuration.
		Debugger.i(TAG, "onConfigurationChanged")
		refreshPreferences()
	}

	/**
	 * Created disabled; onResume and onPause turn it on and off, and each back press goes through
	 * navigateUp.
	 */
	val backPressCallback = object: OnBackPressedCallback(false) {
		override fun handleOnBackPressed() {
			Debugger.i(TAG, "back press")
			navigateUp(this@SettingsFragment)
		}
	}

	/**
	 * For example, opening a group with two settings, where only one has show true, makes that one
	 * setting and its category visible, then hides every group header.
	 */
	fun setGroupExpanded(group: Group, setOpen: Boolean) {
		group.open = setOpen
		val settings = ArrayList<Setting>()
		for (category in group.categories) {
			settings.addAll(category.settings)
		}
		for (entry in settings) {
			entry.preference?.isVisible = group.open && entry.show
		}
		for (category in group.categories) {
			category.preference?.isVisible = group.open && category.settings.stream()
				.anyMatch { s: Setting ->
					s.show
				}
		}
		// This ignores the open flag; while opening, the loop below overrides it.
		group.preference?.isVisible = settings.stream().anyMatch { s: Setting -> s.show }

		// Hide every group header while a group is open.
		if (group.open) {
			// When closing, only this group's header is updated here; navigateUp then recomputes
			// the headers of all groups.
			for (g in groups) {
				g.preference?.isVisible = false
			}
		}
	}

	companion object {
		private const val TAG = "SF"

		/**
		 * Closes the open group, or pops the fragment when no group is open.
		 */
		@JvmStatic
		fun navigateUp(preferenceFragment: SettingsFragment) {
			Debugger.i(TAG, "navigate up")
			// Any open group counts as a back step inside the screen; only when no group is open
			// does back leave the fragment.
			if (preferenceFragment.groups.any { g: Group ->
					g.open
				}) {
				val close = preferenceFragment.groups.find { g: Group ->
					g.open
				}
				if (close != null) {
					Debugger.i(TAG, "close ${close.preference?.title}")
					preferenceFragment.setGroupExpanded(close, false)
				}
				Debugger.i(TAG, "update preferences visibility")
				// A header is shown when its group is shown and at least one setting has a
				// non-null param with show true. Settings without a param never make a header
				// visible.
				for (group in preferenceFragment.groups) {
					group.preference?.isVisible =
						group.show && group.categories.stream()
							.flatMap { c: Category ->
								c.settings.stream()
							}.anyMatch { s: Setting ->
								s.param?.show == true
							}
				}
			} else {
				// Dismiss the fragment.
				Debugger.i(TAG, "pop fragment and nav back")
				val activity = preferenceFragment.requireActivity()
				// Reached only when no group is open, so a second back press after closing a group
				// is what leaves the screen.
				activity.popFragmentAndNavBack()
			}
		}
	}
}

/**
 * What the setting rows built in unnamed/ read while the screen is built: the fragment and the
 * configuration it shows.
 */
class SettingsScreenContext(@JvmField val fragment: SettingsFragment, @JvmField val config: Configuration)

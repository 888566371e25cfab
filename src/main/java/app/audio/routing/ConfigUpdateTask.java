/*
 * Applies a configuration received from the core in a fixed order. Outside provisioning, a newer
 * server default group first becomes the selected TX group and call listeners are told. Then,
 * under the config holder's lock, the stored configuration is restored or created, merged with the
 * new one, adjusted for the platform, saved or marked dirty, and reported. Service listeners then
 * get the merged configuration, and finally the service is asked for the permissions the feature
 * keys call for.
 */
package app.audio.routing;

import b.a.a.a.permission.PermissionHelper;

import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.service.ESChatCallManager;
import com.milalia.eptt.android.service.ESChatService;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.jcommon.Debugger;

import app.call.adhoc.CallManager;

/**
 * Applies a configuration update and notifies the registered listeners.
 */
public final class ConfigUpdateTask implements Runnable {

	public final CoreEventListener manager;
	public final Configuration config;

	public ConfigUpdateTask(final CoreEventListener manager, final Configuration config) {
		this.manager = manager;
		this.config = config;
	}

	@Override
	public final void run() {
		CoreServiceManager coreManager = manager.core;
		// The configuration is not saved while the session is provisioning (SessionState.PROVISION)
		boolean save = coreManager.getSessionState() != 10;
		// While provisioning, the TX group step is skipped as well.
		if (save) {
			Configuration current = coreManager.configManager.getConfig();
			// Only a newer default callee version of type 1 replaces the selection; e.g. server
			// version 4 over local 3 switches, equal versions do not.
			if (current != null && config.defaultCalleeType.use == 1
					&& config.defaultCalleeId.version > current.defaultCalleeId.version) {
				Debugger.i("ESCMan", "Update selected TX group=" + config.defaultCalleeId.use
						+ ". New defaultCallee from server.");
				ESChatCallManager callManager = coreManager.callManager;
				int groupId = config.defaultCalleeId.use;
				GroupList groupList = coreManager.groups;
				if (groupList != null) {
					// A group id missing from the list is logged and leaves the selection
					// unchanged.
					GroupList.Entry entry = groupList.getEntryByGid(groupId);
					if (entry != null) {
						coreManager.coreStateManager.setSelectedTxGroup(groupId);
						coreManager.headsetMonitor.setCurrentChannel(entry);
						((CallManager) callManager.core).selectGroup(entry);
						CallManagerBridge registry = callManager.emergencyStateTracker;
						synchronized (registry.listeners) {
							// Listeners are called from a copy made under the list lock, so a
							// callback that changes the list does not disturb the loop.
							final CallEventListener[] callListeners = registry.listeners.toArray(new CallEventListener[0]);
							for (final CallEventListener l : callListeners) {
								l.onGroupSelected(entry);
							}
						}
					} else {
						Debugger.w("ESCCallMan", "Could not find group " + groupId + " in setSelectedGroupTxFromConfig");
					}
				} else {
					Debugger.w("ESCCallMan", "Group list null in setSelectedGroupTxFromConfig");
				}
			}
		}

		ConfigManager holder = coreManager.configManager;
		synchronized (holder) {
			Debugger.i("CH", "setConfig, save=" + save);
			// The flag is cleared before the callback, so the cleared value is what gets merged
			// below.
			if (config.featureKeys[21]) {
				Debugger.w("CH", "Got FK_SEND_DEBUG_LOG. Doing email support");
				config.featureKeys[21] = false;
				// The callback receives the configuration held before this update, not the
				// incoming one.
				holder.callback.onSendDebugLog(holder.config);
			}
			boolean isNewConfig = false;
			// First update after start: try the stored file keyed by the activation code, else
			// start from a fresh Configuration.
			if (holder.config == null) {
				String activationCode = coreManager.coreStateManager.getActivationCode();
				if (activationCode != null) {
					synchronized (holder) {
						Debugger.i("CH", "Attempt restoreConfig");
						Debugger.s("CH", "Attempt restoreConfig for activationCode: " + activationCode);
						holder.config = holder.loadConfig("config.enc." + activationCode);
					}
				}
				if (holder.config == null) {
					Debugger.i("CH", "Never used this activation code before. Create new config");
					holder.config = new Configuration();
					// Marks that the platform defaults below apply only to a freshly created
					// configuration, never to a restored one.
					isNewConfig = true;
				} else {
					Debugger.i("CH", "Starting with restored config");
					holder.onConfigRestored();
				}
			}
			holder.prepareUpdate(config);
			holder.config.copyWithVersionCompare(config);
			// These two keypad settings are forced on every update, overriding whatever was
			// merged.
			if (PlatformTunablesHelper.tunables().hasSmallScreenWithKeypad) {
				Configuration cfg = holder.config;
				cfg.allowedScreenOrientations.use = 1;
				cfg.lockSplitScreenSlider.use = true;
			}
			if (isNewConfig) {
				if (PlatformTunablesHelper.tunables().isPurposeBuiltPttDevice) {
					holder.config.disableSoftPtt.use = true;
				}
				if (!PlatformTunablesHelper.tunables().hasEarpiece) {
					Configuration.BooleanParameter startCallWithSpeaker = holder.config.startCallWithSpeaker;
					startCallWithSpeaker.show = false;
					startCallWithSpeaker.use = true;
				}
				if (PlatformTunablesHelper.tunables().hasSmallScreenWithKeypad
						&& !PlatformTunablesHelper.tunables().hasTouchScreen) {
					Configuration.BooleanParameter disableSoftPtt = holder.config.disableSoftPtt;
					disableSoftPtt.use = true;
					disableSoftPtt.show = false;
				}
			}
			// During provisioning the change stays in memory and configDirty records that it still
			// needs saving.
			if (save) {
				holder.saveConfig();
			} else {
				holder.configDirty = true;
			}
			holder.callback.onConfigurationReady(holder.config);
			holder.afterUpdate();
		}

		// After we update the local configuration, notify registered listeners
		// with the updated configuration and NOT the one passed in the ConfigUpdateTask
		synchronized (manager.listeners) {
			
			// Listeners get the core's current configuration, falling back to the incoming one
			// only when that is null.
			final Configuration cfg = manager.core.getConfiguration();
			Configuration newConfig;
			if (cfg == null) {
				Debugger.e("MO", "Config from manager was null?!");

				// Set as local config from manager as a fallback
				newConfig = config;
			} else {
				newConfig = cfg;
			}
			
			// trigger Listeners
			if (!(manager.listeners.isEmpty())) {
				final ServiceListener[] ptr = manager.listeners.toArray(new ServiceListener[0]);
				for (final ServiceListener l : ptr) {
					l.onConfigChanged(newConfig);
				}
			} else {
				Debugger.i("MO", "setConfig: configWasUpdated: userToken: " + config.userToken);
			}
		}

		ESChatService service = manager.core.service;
		if (service != null) {
			// The first flag is true when feature key 0 or 1 is set, the second only with key 0; 9
			// is passed through as the request argument.
			service.requestPermissions(PermissionHelper.getDangerousPermissions(
					service.getBaseContext(),
					config.featureKeys[0] || config.featureKeys[1],
					config.featureKeys[0]),
					9);
		}
	}

}
